package com.melvetro.ovpn.tunnel.service;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.melvetro.ovpn.tunnel.R;
import com.melvetro.ovpn.tunnel.config.ConfigUtil;
import com.melvetro.ovpn.tunnel.core.vpnutils.TunnelUtils;
import com.melvetro.ovpn.tunnel.view.StatisticGraphData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.tunnel.v2ray.service.V2RayVpnService;
import engine.TunnelEngine;
import unnamed.ConnectionLevel;
import unnamed.TunnelStatus;

/** Builds the VPN interface and starts the tunnel of the selected server's type. */
public class VPNService extends VpnService {
    /** Asks the bound screen to start OpenVPN. */
    public static final String ACTION_START_OPENVPN = "mtk.all.net.com:startOpenVPN";
    /**
     * Closed in onDestroy; stays null when setting up the interface failed.
     */
    private ParcelFileDescriptor tun;
    private volatile TunnelEngine engine;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The last number is the progress shown: 30 here, 100 once connected and 0 when ended.
        TunnelStatus.updateState(getString(R.string.state_connecting), "", R.string.state_connecting, ConnectionLevel.CONNECTING, 30);
        ConfigUtil config = ConfigUtil.getInstance(this);
        try {
            Builder builder = new Builder().setSession(getString(R.string.app_name))
                    .addAddress(InetAddress.getByName("10.8.0.2"), 32).addRoute(InetAddress.getByName("0.0.0.0"), 0);
            // Without DNS forwarding, no DNS server is set on the interface.
            if (config.getVpnDnsForward()) {
                builder.addDnsServer(InetAddress.getByName(config.getDNSPRIMARY())).addDnsServer(InetAddress.getByName(config.getDNSSECONDARY()));
                TunnelStatus.logInfo("DNS servers: " + config.getDNSPRIMARY() + ", " + config.getDNSSECONDARY());
            }
            tun = builder.establish();
        } catch (IOException e) {
            end(this, "VPN interface: " + e.getMessage());
            return START_NOT_STICKY;
        }
        // Sent to the engine as its first text; for example, user u and password p give "u:p\n".
        String account = config.getSecureString("7sshUser") + ":" + config.getSecureString("7sshPass") + "\n";
        String udp = config.getVpnUdpForward() ? "udpgw " + config.getVpnUdpResolver() + "\n" : "";
        StatisticGraphData.DataTransferStats stats = StatisticGraphData.getStatisticData().getDataTransferStats();
        switch (config.getServerType()) {
            case "MTK_TYPE_OVPN":
                // The package is set so that only this app's registered receiver, in
                // OpenVPNClientBase, gets the broadcast.
                sendBroadcast(new Intent(ACTION_START_OPENVPN).setPackage(getPackageName()));
                break;
            case "MTK_TYPE_V2RAY":
                startService(new Intent(this, V2RayVpnService.class));
                break;
            case "MTK_TYPE_SSH":
                // Only SSH goes through the selected network; the DNS and default types connect
                // straight to the host.
                new Thread(() -> engine = connect(this, true, account, stats::addBytes)).start();
                break;
            case "MTK_TYPE_DNS":
                new Thread(() -> engine = connect(this, false, account + udp, stats::addBytes)).start();
                break;
            default: // SERVER_TYPE_UDP_HYSTERIA_V1: RetrieveData reads its traffic
                new Thread(() -> engine = connect(this, false, account + udp, (received, sent) -> {
                })).start();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Closes the engine only if the connect thread has already set it.
        if (engine != null) engine.close();
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        super.onDestroy();
    }

    /** Connects to the selected server, through the selected network when asked, and runs the engine there. */
    public static TunnelEngine connect(Context context, boolean throughNetwork, String hello, BiConsumer<Long, Long> counter) {
        ConfigUtil config = ConfigUtil.getInstance(context);
        // The host comes from TunnelUtils's last pick, so restartRotateAndRandom must run before
        // this.
        String host = TunnelUtils.getHost();
        int port = config.getServerPort();
        try {
            // Passing false skips the stored network, so no proxy, TLS or payload is used.
            JSONObject network = throughNetwork ? config.getNetwork() : new JSONObject();
            Socket socket = new Socket();
            // With a Proxy the socket goes to ProxyPort on the proxy instead of the host. The
            // 10000 ms limit applies to this connect only.
            socket.connect(network.has("Proxy") ? new InetSocketAddress(network.getString("Proxy"), network.getInt("ProxyPort"))
                    : new InetSocketAddress(host, port), 10000);
            // TLS is layered on the connected socket before the payload is written, so the payload
            // travels inside it.
            if (network.has("SNI")) socket = tls(socket, network.getString("SNI"), port);
            if (network.has("Payload")) {
                // Placeholders are filled before sending; for example, "CONNECT [host]:[port]
                // HTTP/1.1[crlf][crlf]" with host h and port 443 becomes "CONNECT h:443
                // HTTP/1.1\r\n\r\n".
                socket.getOutputStream().write(network.getString("Payload").replace("[host]", host)
                        .replace("[port]", String.valueOf(port)).replace("[crlf]", "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            TunnelEngine engine = new TunnelEngine(socket, hello, new TunnelEngine.Owner() {
                @Override
                public void onTraffic(long received, long sent) {
                    counter.accept(received, sent);
                }

                @Override
                public void onEnd(String why) {
                    end(context, "Tunnel ended: " + why);
                }
            });
            // Connected is reported once the socket is set up, before the engine starts.
            TunnelStatus.updateState(context.getString(R.string.state_connected), host + ":" + port, R.string.state_connected, ConnectionLevel.CONNECTED, 100);
            engine.start();
            return engine;
        } catch (IOException | JSONException | GeneralSecurityException e) {
            end(context, "Connection to " + host + ":" + port + " failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Shared end of every tunnel: it logs why, stops the traffic stats and reports disconnected
     * with progress 0.
     */
    static void end(Context context, String why) {
        TunnelStatus.logError(why);
        StatisticGraphData.getStatisticData().getDataTransferStats().stop();
        TunnelStatus.updateState(context.getString(R.string.state_disconnected), "", R.string.state_disconnected, ConnectionLevel.NOT_CONNECTED, 0);
    }

    /** TLS with the network's server name; the tunnel inside carries its own security. */
    private static Socket tls(Socket socket, String sni, int port) throws IOException, GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        // autoClose true makes closing the TLS socket also close the plain socket under it.
        SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, sni, port, true);
        // The handshake finishes here, so the first bytes written afterwards are already
        // application data inside TLS.
        ssl.startHandshake();
        return ssl;
    }
}
