/*
 * Three tunnel states; TunnelStatus treats every level except NOT_CONNECTED as an active tunnel.
 */
package unnamed;

public enum ConnectionLevel {
    CONNECTED,
    CONNECTING,
    NOT_CONNECTED
}
