/*
 * Holds a static soft reference to a running VPN service instance; the collector may clear it
 * under memory pressure.
 */
package unnamed;

import java.lang.ref.SoftReference;

import app.tunnel.v2ray.service.V2RayVpnService;

public class V2RayServiceManager {
    /** The running V2RayVpnService, null when none runs. */
    public static SoftReference<V2RayVpnService> serviceControl;
}
