/*
 * Wraps a SharedPreferences instance and only holds it; nothing here reads or writes it.
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PasswordUtil {
    private final SharedPreferences prefs;

    public PasswordUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }
}
