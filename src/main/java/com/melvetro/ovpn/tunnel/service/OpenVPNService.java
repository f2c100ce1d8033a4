/*
 * Bound service that lists saved profiles, starts an OpenVPN tunnel from one of them and stops it.
 * ACTION_CONNECT reads the named .ovpn file, appends the stored certificate and the account line,
 * and hands the text to VPNService.connect on a background thread. The engine's traffic reports
 * add into stats, which bound screens read through LocalBinder. ACTION_DISCONNECT closes the
 * engine and stops the service.
 */
package com.melvetro.ovpn.tunnel.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melvetro.ovpn.tunnel.MyApplication;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import engine.TunnelEngine;
import unnamed.TunnelStatus;

/** Runs OpenVPN with a saved profile and the config's certificate. */
public class OpenVPNService extends Service {
    public static final String ACTION_CONNECT = "net.openvpn.openvpn.CONNECT";
    public static final String ACTION_DISCONNECT = "net.openvpn.openvpn.DISCONNECT";
    public static final String EXTRA = "net.openvpn.openvpn.";
    /**
     * The single stats object for the service's whole life; writers lock on it.
     */
    private final ConnectionStats stats = new ConnectionStats();
    private volatile TunnelEngine engine;

    public static class ConnectionStats {
        public long bytes_in;
        public long bytes_out;
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("net.openvpn.openvpn.ADD_PROFILE".equals(action)) {
            List<String> profiles = new ArrayList<>();
            for (String file : fileList()) {
                // Strips the five-character ".ovpn" suffix to get the profile name.
                if (file.endsWith(".ovpn")) profiles.add(file.substring(0, file.length() - 5));
            }
            TunnelStatus.logInfo("Profiles: " + profiles);
        } else if (ACTION_CONNECT.equals(action)) {
            String profile;
            try (InputStream in = openFileInput(intent.getStringExtra(EXTRA + "PROFILE") + ".ovpn")) {
                // The text is the profile, then the certificate from 7t_SINGLE_CERT, then the
                // "user:password" line; absent extras appear as null.
                profile = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        + MyApplication.getPrivateSharedPreferences().getString("7t_SINGLE_CERT", "") + "\n";
            } catch (IOException e) {
                // A missing or unreadable profile ends the connection state without starting a
                // thread.
                VPNService.end(this, "OpenVPN profile: " + e.getMessage());
                return START_NOT_STICKY;
            }
            String account = intent.getStringExtra(EXTRA + "USERNAME") + ":" + intent.getStringExtra(EXTRA + "PASSWORD") + "\n";
            synchronized (stats) {
                // Reset before the new thread exists, so counts from an earlier connection never
                // mix in.
                stats.bytes_in = stats.bytes_out = 0;
            }
            // connect does blocking network IO, so it runs off the main thread. engine is volatile
            // so a later disconnect sees it.
            new Thread(() -> engine = VPNService.connect(this, true, profile + account, (received, sent) -> {
                synchronized (stats) {
                    stats.bytes_in += received;
                    stats.bytes_out += sent;
                }
            })).start();
        } else if (ACTION_DISCONNECT.equals(action)) {
            if (engine != null) engine.close();
            stopSelf();
        }
        // Not sticky, so the system never restarts the service with a null intent.
        return START_NOT_STICKY;
    }

    public ConnectionStats get_connection_stats() {
        return stats;
    }
}
