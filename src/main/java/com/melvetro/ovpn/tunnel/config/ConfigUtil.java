/*
 * Typed getters and setters over one SharedPreferences file. It holds the tunnel options, the
 * stored account, the selected server and network, and the host rotation index. Each setter
 * applies its own edit, so a new value is visible to later reads at once and is written to disk in
 * the background. OpenVPNClientBase fills it before a connection, and VPNService, TunnelUtils and
 * the tunnel services read it.
 */
package com.melvetro.ovpn.tunnel.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvetro.ovpn.tunnel.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;

/** The selected server, network and tunnel settings, kept in the app's private preferences. */
public class ConfigUtil {
    private final SharedPreferences prefs;

    /**
     * Can wrap any preferences; getInstance always wraps the app's private ones, so every instance
     * shares the same values.
     */
    public ConfigUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The context is not used; this relies on MyApplication.onCreate having already run.
     */
    public static ConfigUtil getInstance(Context context) {
        return new ConfigUtil(MyApplication.getPrivateSharedPreferences());
    }

    public boolean getVpnDnsForward() {
        return prefs.getBoolean("VpnDnsForward", false);
    }

    public void setVpnDnsForward(boolean forward) {
        prefs.edit().putBoolean("VpnDnsForward", forward).apply();
    }

    public boolean getVpnUdpForward() {
        return prefs.getBoolean("VpnUdpForward", false);
    }

    public void setVpnUdpForward(boolean forward) {
        prefs.edit().putBoolean("VpnUdpForward", forward).apply();
    }

    public String getVpnUdpResolver() {
        // Address of the UDP gateway that is sent to the tunnel when UDP forwarding is on.
        return prefs.getString("VpnUdpResolver", "127.0.0.1:7300");
    }

    public void setVpnUdpResolver(String resolver) {
        prefs.edit().putString("VpnUdpResolver", resolver).apply();
    }

    public String getDNSPRIMARY() {
        return prefs.getString("DNSPRIMARY", "8.8.8.8");
    }

    public void setDNSPRIMARY(String dns) {
        prefs.edit().putString("DNSPRIMARY", dns).apply();
    }

    public String getDNSSECONDARY() {
        return prefs.getString("DNSSECONDARY", "8.8.4.4");
    }

    public void setDNSSECONDARY(String dns) {
        prefs.edit().putString("DNSSECONDARY", dns).apply();
    }

    /**
     * Returns an empty string for a key that was never set.
     */
    public String getSecureString(String key) {
        return prefs.getString(key, "");
    }

    public void setSecureString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean getConfigIsAutoLogIn() {
        return prefs.getBoolean("_isAutoLogIn", false);
    }

    public void setConfigIsAutoLogIn(boolean autoLogIn) {
        prefs.edit().putBoolean("_isAutoLogIn", autoLogIn).apply();
    }

    public String getServerType() {
        return prefs.getString("7t_SERVER_TYPE", "");
    }

    public String getServerHosts() {
        return prefs.getString("7t_SERVER_HOST", "");
    }

    /**
     * Stored as text, so an unset port reads as 0 and text that is not a number throws
     * NumberFormatException.
     */
    public int getServerPort() {
        return Integer.parseInt(prefs.getString("7t_SERVER_PORT", "0"));
    }

    /** Stores the selected server: its type, its hosts (separated by ';') and port. */
    public void setServer(String type, String hosts, String port) {
        // All three values go in one edit, so they are applied together.
        prefs.edit().putString("7t_SERVER_TYPE", type).putString("7t_SERVER_HOST", hosts).putString("7t_SERVER_PORT", port).apply();
    }

    public JSONObject getNetwork() throws JSONException {
        // Returns an empty object when no network was stored, and throws if the stored text is not
        // a JSON object.
        return new JSONObject(prefs.getString("7t_NETWORK", "{}"));
    }

    public void setNetwork(JSONObject network) {
        prefs.edit().putString("7t_NETWORK", network.toString()).apply();
    }

    /** The index of the host used last in the rotation, -1 when none. */
    public int getSplit() {
        return prefs.getInt("7t_SPLIT", -1);
    }

    public void setSplit(int index) {
        prefs.edit().putInt("7t_SPLIT", index).apply();
    }

    public void clearSplit() {
        setSplit(-1);
    }
}
