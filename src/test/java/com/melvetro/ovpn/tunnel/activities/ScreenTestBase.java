/*
 * Before each test, the config server is made to exist once, updateBody is cleared and
 * OpenVPNService is created with its binder registered, so a bind reaches that instance. After
 * each test, the tunnel is stopped, given time to end and the screen destroyed. Robolectric does
 * not run started services itself, so idle feeds their start and stop intents to controllers kept
 * per class. waitFor repeats idle with real pauses, because tunnels use real sockets and threads.
 * Tests call launch, then useServers, then start.
 */
package com.melvetro.ovpn.tunnel.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;


import com.melvetro.ovpn.tunnel.R;
import com.melvetro.ovpn.tunnel.service.OpenVPNService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Starts OpenVPNClient as Android would, runs the services it starts, and serves its config URL from this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
    /** The body the config URL answers with; null answers 404. */
    static volatile String updateBody;
    /**
     * Static and built once per JVM, because URL.setURLStreamHandlerFactory may be called only
     * once; a second call throws an Error.
     */
    private static HttpServer updateServer;
    protected Application app;
    protected OpenVPNService openVpn;
    protected ActivityController<OpenVPNClient> controller;
    /**
     * Keyed by class name so repeated start intents reach one controller; OpenVPNService is
     * entered up front so its started and bound uses share one object.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Before
    public void startHost() throws IOException {
        serveConfigUrl();
        updateBody = null;
        app = RuntimeEnvironment.getApplication();
        // A null prepare result means VPN permission is already granted, so no consent screen is
        // started.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<OpenVPNService> ovpn = Robolectric.buildService(OpenVPNService.class).create();
        openVpn = ovpn.get();
        services.put(OpenVPNService.class.getName(), ovpn);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class), openVpn.onBind(null));
    }

    @After
    public void stopHost() {
        // Only the last launched screen is stopped; the tunnel gets up to 5 s to end before
        // destroy.
        if (controller != null) {
            controller.get().stopTunnelService();
            waitFor(() -> !unnamed.TunnelStatus.isTunnelActive());
            controller.pause().stop().destroy();
        }
    }

    protected static String text(android.app.Activity screen, int id) {
        return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
    }

    /** The servers of the default config, all on this machine at port. */
    protected static void useServers(OpenVPNClient screen, int port) throws Exception {
        // Needs the list the screen stored under "1" on launch; every Port is rewritten as a
        // string and hosts are kept.
        org.json.JSONArray servers = new org.json.JSONArray(screen.serverData.getData("1"));
        for (int i = 0; i < servers.length(); i++) servers.getJSONObject(i).put("Port", String.valueOf(port));
        screen.serverData.updateData("1", servers.toString());
    }

    /** Chooses the tunnel type, types an account and presses START. */
    protected void start(OpenVPNClient screen, int type) {
        ((android.widget.RadioGroup) screen.findViewById(R.id.tunnel_radio)).check(type);
        ((android.widget.EditText) screen.findViewById(R.id.x_username)).setText("user");
        ((android.widget.EditText) screen.findViewById(R.id.x_password)).setText("secret");
        // setText passes through the fields' change listeners, so the account is stored before the
        // click.
        screen.findViewById(R.id.btn_connect).performClick();
    }

    /** Presses START with nothing listening at the servers' port, and gives that port. */
    protected int startWithNothingListening(OpenVPNClient screen, int type) throws Exception {
        // Binding and closing at once gives a port nobody listens on, so the connect is refused.
        Listener closed = new Listener();
        closed.close();
        useServers(screen, closed.port());
        start(screen, type);
        return closed.port();
    }

    protected OpenVPNClient launch() {
        controller = Robolectric.buildActivity(OpenVPNClient.class).setup();
        idle();
        return controller.get();
    }

    /** Runs the services the app started or stopped, then the main looper. */
    @SuppressWarnings("unchecked")
    protected void idle() {
        // A service met for the first time is built from the intent's class name and created;
        // later intents go to the same controller, as Android delivers onStartCommand to a running
        // service.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service == null) {
                try {
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                    service = Robolectric.buildService(type, intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(intent.getComponent().getClassName(), service);
            }
            service.withIntent(intent).startCommand(0, 0);
        }
        // Stopped services are destroyed and dropped, so a later start builds a new instance.
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) service.destroy();
        }
        // The looper runs last so work the services posted is done too.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles until the condition holds, for 5 s at most. */
    protected boolean waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time because socket threads run in real time; with 20 ms
        // sleeps that is at most about 5000 / 20 = 250 rounds, and an interrupt gives false.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** A server on this machine standing for the tunnel's server: keeps what it receives, answers with "reply" after "delay" ms. */
    protected static class Listener implements AutoCloseable {
        /**
         * Port 0 lets the system pick a free port; loopback only, backlog 5.
         */
        final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Written by the test thread and read by the accept thread, so they count only if set
         * before the client connects.
         */
        volatile String reply = "";
        volatile long delay;
        volatile Socket client;

        Listener() throws IOException {
            // One accept only: after the delay the reply is sent, then every byte until the peer
            // closes is appended under the lock so received() sees a whole prefix; errors, such as
            // those from close, end the thread silently.
            new Thread(() -> {
                try (Socket socket = client = server.accept()) {
                    Thread.sleep(delay);
                    socket.getOutputStream().write(reply.getBytes(StandardCharsets.UTF_8));
                    InputStream in = socket.getInputStream();
                    for (int b; (b = in.read()) != -1; ) synchronized (received) { received.write(b); }
                } catch (IOException | InterruptedException ignored) {
                }
            }).start();
        }

        int port() {
            return server.getLocalPort();
        }

        String received() {
            synchronized (received) {
                return received.toString(StandardCharsets.UTF_8);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the server makes a waiting accept throw; closing the client ends the read
            // loop.
            server.close();
            if (client != null) client.close();
        }
    }

    /** The app's config URL is https on a name outside; it is answered by a server on this machine. */
    private static synchronized void serveConfigUrl() throws IOException {
        if (updateServer != null) return;
        updateServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // updateBody is read once per request, so a test can change the answer between requests;
        // null sends 404 with no body (length -1).
        updateServer.createContext("/", exchange -> {
            String body = updateBody;
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        updateServer.start();
        String local = "http://127.0.0.1:" + updateServer.getAddress().getPort();
        // Only https is redirected, to the local http server with the same path and query; null
        // for other protocols keeps Java's own handlers, which also stops the inner http URL from
        // looping back here.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                return new URL(local + url.getFile()).openConnection();
            }
        });
    }
}
