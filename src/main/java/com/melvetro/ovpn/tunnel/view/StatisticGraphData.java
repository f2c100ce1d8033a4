/*
 * Holds one process-wide DataTransferStats that tracks a connection's start time, its byte totals
 * and a rolling window of the last 60 traffic samples. startConnected resets the stats and
 * registers them with TunnelStatus, so updateByteCount gets every traffic update; stop unregisters
 * them. Readers take values under the object's lock and get a copy of the window, so the graph
 * never sees the list mid-change.
 */
package com.melvetro.ovpn.tunnel.view;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.TrafficCountListener;
import unnamed.TunnelStatus;

/** The connection's timer, byte totals and per-second traffic for the graph. */
public class StatisticGraphData {
    private static final StatisticGraphData data = new StatisticGraphData();
    private final DataTransferStats stats = new DataTransferStats();

    public static StatisticGraphData getStatisticData() {
        return data;
    }

    public DataTransferStats getDataTransferStats() {
        return stats;
    }

    public static class DataTransferStats implements TrafficCountListener {
        /**
         * Window size: when a 61st sample arrives, the oldest is dropped.
         */
        private static final int POINTS = 60;
        private final List<Long> perSecond = new ArrayList<>();
        private long startTime, bytesReceived, bytesSent;
        private boolean connected;

        /** Takes TunnelStatus's lock outside its own: TunnelStatus calls it holding that lock. */
        public void startConnected() {
            synchronized (this) {
                startTime = SystemClock.elapsedRealtime();
                // Totals and the window restart from zero for each new connection.
                bytesReceived = bytesSent = 0;
                perSecond.clear();
                connected = true;
            }
            TunnelStatus.addTrafficListener(this);
        }

        public void stop() {
            synchronized (this) {
                connected = false;
            }
            // trafficListeners is a plain list guarded by TunnelStatus's static synchronized
            // methods. Those methods lock TunnelStatus.class, so removing from the list must hold
            // that same monitor.
            synchronized (TunnelStatus.class) {
                TunnelStatus.trafficListeners.remove(this);
            }
        }

        public synchronized boolean isConnected() {
            return connected;
        }

        public synchronized long getElapsedTime() {
            // Before the first startConnected call, startTime is 0, so this returns the whole time
            // since boot.
            return SystemClock.elapsedRealtime() - startTime;
        }

        public String elapsedTimeToDisplay(long millis) {
            long seconds = millis / 1000;
            // Example: 3725000 ms is 3725 s, shown as "01h:02m:05s". Hours are not wrapped at 24.
            return String.format(Locale.US, "%02dh:%02dm:%02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }

        /** Adds what a tunnel moved to the totals. */
        public synchronized void addBytes(long received, long sent) {
            // Fed separately from updateByteCount, which never changes these totals.
            bytesReceived += received;
            bytesSent += sent;
        }

        public synchronized long getTotalBytesReceived() {
            return bytesReceived;
        }

        public synchronized long getTotalBytesSent() {
            return bytesSent;
        }

        /** Bytes moved in each second, oldest first. */
        public synchronized List<Long> getPerSecond() {
            return new ArrayList<>(perSecond);
        }

        @Override
        public synchronized void updateByteCount(long in, long out, long diffIn, long diffOut) {
            // Only the diffs are used. A negative sum, which happens when a counter drops below
            // its last reading, is stored as 0.
            perSecond.add(Math.max(0, diffIn + diffOut));
            if (perSecond.size() > POINTS) perSecond.remove(0);
        }
    }
}
