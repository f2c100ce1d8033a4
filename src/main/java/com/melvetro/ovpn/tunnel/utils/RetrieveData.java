/*
 * Turns the system's cumulative per-uid byte counters into deltas between calls, keeping the
 * previous readings in static fields shared by every caller.
 */
package com.melvetro.ovpn.tunnel.utils;

import android.net.TrafficStats;
import android.os.Process;

import java.util.Arrays;
import java.util.List;

/** This app's traffic, read from the system's counters of its uid. */
public class RetrieveData {
    private static long lastReceived, lastSent;

    /** [received, sent] bytes since the previous call. */
    public static synchronized List<Long> findData() {
        // Math.max turns the negative value TrafficStats returns for unsupported counters into 0.
        // The first call reports totals since the counters began, because the stored readings
        // start at 0.
        long received = Math.max(0, TrafficStats.getUidRxBytes(Process.myUid()));
        long sent = Math.max(0, TrafficStats.getUidTxBytes(Process.myUid()));
        List<Long> data = Arrays.asList(received - lastReceived, sent - lastSent);
        lastReceived = received;
        lastSent = sent;
        return data;
    }
}
