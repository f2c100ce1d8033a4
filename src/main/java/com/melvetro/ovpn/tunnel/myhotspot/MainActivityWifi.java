/*
 * Asks for the Wi-Fi permission if needed, then starts a local-only hotspot and shows its name and
 * password. The reservation is closed when the screen is destroyed, which turns the hotspot off.
 * Every outcome, whether waiting, success or failure, is written to the one text view.
 */
package com.melvetro.ovpn.tunnel.myhotspot;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

/** Turns on the device's local-only Wi-Fi hotspot while shown, with its name and password. */
public class MainActivityWifi extends Activity {
    /**
     * Android 13 and later gate the hotspot on NEARBY_WIFI_DEVICES, and earlier releases gate it
     * on fine location.
     */
    private static final String PERMISSION = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
    private WifiManager.LocalOnlyHotspotReservation reservation;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        info = new TextView(this);
        info.setPadding(24, 24, 24, 24);
        setContentView(info);
        if (checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            startHotspot();
        } else {
            info.setText("The hotspot needs the permission to find nearby Wi-Fi devices");
            requestPermissions(new String[]{PERMISSION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Only one request is ever made, so the request code is not checked. On denial the prompt
        // text stays.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startHotspot();
    }

    private void startHotspot() {
        info.setText("Starting the hotspot...");
        try {
            getApplicationContext().getSystemService(WifiManager.class).startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation started) {
                    // Kept so onDestroy can release the hotspot.
                    reservation = started;
                    SoftApConfiguration config = started.getSoftApConfiguration();
                    info.setText("Hotspot on\nName: " + config.getSsid() + "\nPassword: " + config.getPassphrase());
                }

                @Override
                public void onFailed(int reason) {
                    info.setText("The hotspot could not start (reason " + reason + ")");
                }
            }, new Handler());
        } catch (RuntimeException e) {
            // Errors thrown by the call itself, before any callback runs, are shown the same way.
            info.setText("The hotspot could not start: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        if (reservation != null) reservation.close();
        super.onDestroy();
    }
}
