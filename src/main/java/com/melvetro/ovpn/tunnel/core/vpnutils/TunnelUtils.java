/*
 * Picks one host from the selected server's ';'-separated list, either in turn or at random. It
 * stores the chosen index and keeps the host for VPNService.connect.
 */
package com.melvetro.ovpn.tunnel.core.vpnutils;

import com.melvetro.ovpn.tunnel.MyApplication;
import com.melvetro.ovpn.tunnel.config.ConfigUtil;

import java.util.Random;

/** Picks the host of the selected server for each connection. */
public class TunnelUtils {
    /**
     * Null until restartRotateAndRandom first runs.
     */
    private static String host;

    /** Takes the next host in turn, or a random one when isRandom is set. */
    public static void restartRotateAndRandom() {
        ConfigUtil config = new ConfigUtil(MyApplication.getPrivateSharedPreferences());
        String[] hosts = config.getServerHosts().split(";");
        int index = MyApplication.getPrivateSharedPreferences().getBoolean("isRandom", false)
                ? new Random().nextInt(hosts.length)
                : (config.getSplit() + 1) % hosts.length;
        config.setSplit(index);
        // An empty host list still yields one empty host, at index 0.
        host = hosts[index].trim();
    }

    public static String getHost() {
        return host;
    }
}
