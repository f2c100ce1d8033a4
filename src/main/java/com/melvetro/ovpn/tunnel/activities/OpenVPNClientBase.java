/*
 * Base screen that turns the stored server and network lists into the current selection and drives
 * the tunnel services. reLoad_Configs filters the servers by the chosen tunnel type, clamps the
 * saved positions, and writes server, network and account into mConfig, where VPNService later
 * reads them. doBindService binds OpenVPNService for its traffic stats and listens for
 * VPNService's request to start OpenVPN; doUnbindService undoes both. submitConnectIntent and
 * submitDisconnectIntent send the matching start and stop intents, and the disconnect also stops
 * the VPN and V2Ray services.
 */
package com.melvetro.ovpn.tunnel.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import com.melvetro.ovpn.tunnel.config.ConfigDataBase;
import com.melvetro.ovpn.tunnel.config.ConfigUtil;
import com.melvetro.ovpn.tunnel.service.OpenVPNService;
import com.melvetro.ovpn.tunnel.service.VPNService;
import com.melvetro.ovpn.tunnel.view.StatisticGraphData;

import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.SoftReference;

import app.tunnel.v2ray.service.V2RayVpnService;
import unnamed.TunnelStatus;
import unnamed.V2RayServiceManager;

/** The configs, preferences and services behind the main screen. */
public class OpenVPNClientBase extends Activity {
    /**
     * Indexed by the saved manual_tunnel_radio value, so the order must match the radio buttons;
     * each entry is compared with a server's Type.
     */
    private static final String[] TYPES = {"MTK_TYPE_OVPN", "SERVER_TYPE_UDP_HYSTERIA_V1", "MTK_TYPE_SSH", "MTK_TYPE_DNS", "MTK_TYPE_V2RAY"};
    protected SharedPreferences mPref;
    protected SharedPreferences.Editor mEditor;
    protected ConfigUtil mConfig;
    protected ConfigDataBase serverData, networkData;
    protected StatisticGraphData.DataTransferStats upDateBytes;
    /**
     * Set asynchronously once the bind completes and cleared on disconnect, so it is null until
     * onServiceConnected has run.
     */
    private OpenVPNService mService;
    /**
     * True only while a bind has succeeded and the receiver is registered, so unbinding and
     * unregistering happen together and at most once.
     */
    private boolean mBound;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ((OpenVPNService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Runs on the main thread when VPNService broadcasts ACTION_START_OPENVPN for an OpenVPN
     * server.
     */
    private final BroadcastReceiver mStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startOpenVPN();
        }
    };

    public interface EpkiAliasCallback {
        void onAlias(String alias);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = ConfigUtil.getInstance(this);
        upDateBytes = StatisticGraphData.getStatisticData().getDataTransferStats();
    }

    /** The servers of the tunnel type chosen on the screen. */
    protected JSONArray ServerArray() throws JSONException {
        // A saved value of 2, for example, selects MTK_TYPE_SSH. A value outside 0..4 throws, and
        // reLoad_Configs turns that into false.
        String type = TYPES[mPref.getInt("manual_tunnel_radio", 0)];
        // The whole server list is the JSON array stored in row 1 of serverData, and the matching
        // servers keep their stored order.
        JSONArray servers = new JSONArray(serverData.getData("1")), result = new JSONArray();
        for (int i = 0; i < servers.length(); i++) {
            if (type.equals(servers.getJSONObject(i).getString("Type"))) result.put(servers.getJSONObject(i));
        }
        return result;
    }

    protected JSONArray NetworkArray() throws JSONException {
        return new JSONArray(networkData.getData("1"));
    }

    /** Stores the selected server, network and account in mConfig; false when there is no server. */
    protected boolean reLoad_Configs() {
        try {
            JSONArray servers = ServerArray(), networks = NetworkArray();
            // When no server has the chosen type, nothing in mConfig is changed.
            if (servers.length() == 0) return false;
            JSONObject server = servers.getJSONObject(position(servers, "7t_SERVER_POSITION"));
            // An empty network list stores an empty object, which makes VPNService.connect go
            // straight to the host with no proxy, TLS or payload.
            JSONObject network = networks.length() == 0 ? new JSONObject() : networks.getJSONObject(position(networks, "7t_NETWORK_POSITION"));
            // Credentials from the server itself are used only when both fields are present;
            // otherwise the ones typed on the screen are stored.
            boolean autoLogIn = server.has("sshUser") && server.has("sshPass");
            mConfig.setServer(server.getString("Type"), server.getString("Host"), server.getString("Port"));
            mConfig.setNetwork(network);
            mConfig.setConfigIsAutoLogIn(autoLogIn);
            mConfig.setSecureString("7sshUser", autoLogIn ? server.getString("sshUser") : mPref.getString("_screenUsername_key", ""));
            mConfig.setSecureString("7sshPass", autoLogIn ? server.getString("sshPass") : mPref.getString("_screenPassword_key", ""));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Falls back to the first item when the saved index is past the end; for example, a saved 5
     * with three items gives 0.
     */
    private int position(JSONArray items, String key) {
        int position = mPref.getInt(key, 0);
        return position < items.length() ? position : 0;
    }

    protected void addlogInfo(String message) {
        TunnelStatus.logInfo(message);
    }

    protected String resString(int id) {
        return getString(id);
    }

    /**
     * Fills only preferences that are still unset, so values the user has changed are kept.
     */
    protected void init_default_preferences(PrefUtil prefs) {
        String[][] defaults = {{"vpn_proto", "adaptive"}, {"ipv6", "default"}, {"conn_timeout", "60"}, {"compression_mode", "yes"}};
        for (String[] pref : defaults) {
            if (prefs.get_string(pref[0]) == null) prefs.set_string(pref[0], pref[1]);
        }
    }

    protected String get_gui_version(String name) {
        try {
            // Appends a space and this package's versionName to name, and returns name alone if
            // the lookup fails.
            return name + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return name;
        }
    }

    /** The profiles here carry their keys inline: there is no external key alias. */
    protected void resolveExternalPkiAlias(EpkiAliasCallback callback) {
        callback.onAlias(null);
    }

    protected void doBindService() {
        // The receiver is registered only when the bind succeeded. It is not exported, so only
        // broadcasts sent within this app reach it.
        mBound = bindService(new Intent(this, OpenVPNService.class), mConnection, Context.BIND_AUTO_CREATE);
        if (mBound) registerReceiver(mStartReceiver, new IntentFilter(VPNService.ACTION_START_OPENVPN), Context.RECEIVER_NOT_EXPORTED);
    }

    protected void doUnbindService() {
        if (mBound) {
            unbindService(mConnection);
            unregisterReceiver(mStartReceiver);
            mBound = false;
        }
    }

    /** Called when VPNService asks for OpenVPN. */
    public void startOpenVPN() {
        addlogInfo("Starting OpenVPN");
    }

    /**
     * Packs every setting as an extra whose key is OpenVPNService.EXTRA plus a suffix.
     * OpenVPNService reads PROFILE, USERNAME and PASSWORD from these when it handles
     * ACTION_CONNECT.
     */
    protected void submitConnectIntent(String profile, String server, String proto, String ipv6, String timeout, String username,
                                       String password, boolean cachePassword, String pkPassword, String response, String epkiAlias,
                                       String compression, String proxyName, String proxyUsername, String proxyPassword,
                                       boolean proxyAllowCreds, String guiVersion) {
        String p = OpenVPNService.EXTRA;
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_CONNECT)
                .putExtra(p + "PROFILE", profile).putExtra(p + "SERVER", server).putExtra(p + "PROTO", proto)
                .putExtra(p + "IPv6", ipv6).putExtra(p + "CONN_TIMEOUT", timeout).putExtra(p + "USERNAME", username)
                .putExtra(p + "PASSWORD", password).putExtra(p + "CACHE_PASSWORD", cachePassword)
                .putExtra(p + "PK_PASSWORD", pkPassword).putExtra(p + "RESPONSE", response).putExtra(p + "EPKI_ALIAS", epkiAlias)
                .putExtra(p + "COMPRESSION_MODE", compression).putExtra(p + "PROXY_NAME", proxyName)
                .putExtra(p + "PROXY_USERNAME", proxyUsername).putExtra(p + "PROXY_PASSWORD", proxyPassword)
                .putExtra(p + "PROXY_ALLOW_CREDS_DIALOG", proxyAllowCreds).putExtra(p + "GUI_VERSION", guiVersion));
    }

    protected void submitDisconnectIntent() {
        // Stopping VPNService makes its onDestroy close its engine and the VPN interface. The
        // OpenVPN and V2Ray tunnels are then stopped separately, since each runs in its own
        // service.
        stopService(new Intent(this, VPNService.class));
        startService(new Intent(this, OpenVPNService.class).setAction(OpenVPNService.ACTION_DISCONNECT));
        SoftReference<V2RayVpnService> v2ray = V2RayServiceManager.serviceControl;
        // The soft reference is null when no V2Ray service has started since the last stop, and
        // get() returns null once the service has been collected.
        if (v2ray != null && v2ray.get() != null) v2ray.get().stopV2Ray(true);
    }

    protected OpenVPNService.ConnectionStats get_connection_stats() {
        // Needs a completed bind. The returned object is shared, and the connection thread updates
        // it under its own lock.
        return mService.get_connection_stats();
    }
}
