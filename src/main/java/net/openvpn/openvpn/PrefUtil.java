/*
 * A thin string accessor over SharedPreferences. Reads return null for keys that are absent, and
 * writes are committed in the background through apply().
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {
    private final SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String get_string(String key) {
        return prefs.getString(key, null);
    }

    public void set_string(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
