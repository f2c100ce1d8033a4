/*
 * Callback for traffic reports: total bytes in and out, plus the change since the previous report.
 */
package unnamed;

public interface TrafficCountListener {
    void updateByteCount(long in, long out, long diffIn, long diffOut);
}
