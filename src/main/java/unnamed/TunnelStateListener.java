/*
 * Receives each tunnel state change: status text, log detail, a resource id, the connection level
 * and the progress.
 */
package unnamed;

public interface TunnelStateListener {
    void updateState(String status, String logmessage, int localizedResId, ConnectionLevel level, int progress);
}
