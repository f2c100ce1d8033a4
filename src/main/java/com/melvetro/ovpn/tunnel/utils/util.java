/*
 * Static helpers for screens: network checks and a snackbar with an icon. Each helper takes the
 * Context or Activity it needs.
 */
package com.melvetro.ovpn.tunnel.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import unnamed.TunnelStatus;

public class util {
    private final Context context;

    public util(Context context) {
        this.context = context;
    }

    public static boolean isNetworkAvailable(Context context) {
        // getActiveNetworkInfo gives null when there is no default network, and that counts as
        // unavailable.
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when another VPN is active while our tunnel is not. */
    public static boolean isSniffer(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = manager.getNetworkCapabilities(manager.getActiveNetwork());
        // Any VPN transport on the active network counts, but only while TunnelStatus reports
        // NOT_CONNECTED. While our tunnel is connecting or connected, the result is false even if
        // the VPN belongs to another app.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) && !TunnelStatus.isTunnelActive();
    }

    public static void showSnackInfo(int icon, String title, String msg, Activity activity) {
        // Title and message are joined with one space, e.g. "Error" and "No network" show as
        // "Error No network", and the snackbar is anchored to the activity's content root.
        Snackbar snackbar = Snackbar.make(activity.findViewById(android.R.id.content), title + " " + msg, Snackbar.LENGTH_LONG);
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        // Places the icon left of the text; 0 for the other sides means no drawable there.
        text.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        snackbar.show();
    }
}
