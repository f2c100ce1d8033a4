/*
 * Formats a byte count in binary steps of 1024, from B up to GB.
 */
package unnamed;

import android.content.res.Resources;

import java.util.Locale;

public class TrafficFormatter {
    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    public static String formatBytes(long bytes, boolean speed, Resources res) {
        double value = bytes;
        int unit = 0;
        // The loop stops at GB, so larger values stay in GB. Examples: 1536 becomes "1.5 KB", or
        // "1.5 KB/s" when speed is true; plain bytes print without decimals, as in "512 B".
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s%s" : "%.1f %s%s", value, UNITS[unit], speed ? "/s" : "");
    }
}
