/*
 * Process-wide tunnel state kept in static fields and guarded by the class monitor. updateState
 * records and logs the latest status, then passes it to the state listeners. updateTrafficCount
 * turns cumulative byte counts into diffs for the traffic listeners, and a new state listener at
 * once receives the last known state. Listeners run on the reporting thread while the class lock
 * is held.
 */
package unnamed;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The tunnel's state, traffic and log lines, shared by the screens and the services. */
public class TunnelStatus {
    /**
     * Public, so code elsewhere that changes this list must synchronize on TunnelStatus.class, as
     * the methods here do.
     */
    public static final List<TrafficCountListener> trafficListeners = new ArrayList<>();
    private static final List<TunnelStateListener> stateListeners = new ArrayList<>();
    private static final List<String> logs = new ArrayList<>();
    private static String lastStatus = "Disconnected";
    private static ConnectionLevel lastLevel = ConnectionLevel.NOT_CONNECTED;
    private static int lastProgress;
    private static long lastIn, lastOut;

    public static synchronized boolean isTunnelActive() {
        return lastLevel != ConnectionLevel.NOT_CONNECTED;
    }

    public static synchronized void addStateListener(TunnelStateListener listener) {
        if (!stateListeners.contains(listener)) {
            stateListeners.add(listener);
            // Replays the last state at once, so the listener starts in step with the tunnel. Log
            // text and resource id are not kept, so "" and 0 are sent.
            listener.updateState(lastStatus, "", 0, lastLevel, lastProgress);
        }
    }

    public static synchronized void removeStateListener(TunnelStateListener listener) {
        stateListeners.remove(listener);
    }

    public static synchronized void addTrafficListener(TrafficCountListener listener) {
        // A listener that is already present is ignored, so calling startConnected again does not
        // double-count samples.
        if (!trafficListeners.contains(listener)) trafficListeners.add(listener);
    }

    public static synchronized void updateState(String status, String log, int resId, ConnectionLevel level, int progress) {
        lastStatus = status;
        lastLevel = level;
        lastProgress = progress;
        // Counting restarts with each connection attempt, so the first traffic report after
        // CONNECTING gives diffs equal to the totals.
        if (level == ConnectionLevel.CONNECTING) lastIn = lastOut = 0;
        // Example: status "Connecting" with log "auth" is logged as "Connecting: auth", and an
        // empty log keeps only the status. A null log throws here.
        logInfo(log.isEmpty() ? status : status + ": " + log);
        // Iterates over a copy so a listener can remove itself during the call without a
        // ConcurrentModificationException.
        for (TunnelStateListener listener : new ArrayList<>(stateListeners)) {
            listener.updateState(status, log, resId, level, progress);
        }
    }

    public static synchronized void updateTrafficCount(long in, long out) {
        // Example: after totals of 1000 and then 1500 bytes in, diffIn is 500. A total that falls
        // below the last one gives a negative diff.
        long diffIn = in - lastIn, diffOut = out - lastOut;
        lastIn = in;
        lastOut = out;
        for (TrafficCountListener listener : new ArrayList<>(trafficListeners)) {
            listener.updateByteCount(in, out, diffIn, diffOut);
        }
    }

    public static synchronized void logInfo(String message) {
        // Each line is prefixed with the current time in the default locale's time format.
        logs.add(DateFormat.getTimeInstance().format(new Date()) + " " + message);
    }

    public static void logError(String message) {
        // The HTML font markup for red text is stored inside the line itself.
        logInfo("<font color='red'>" + message + "</font>");
    }

    public static synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
