/*
 * Starts a tunnel on a background thread straight to the selected host. The stored account is sent
 * as its first line, and no traffic is counted. The service publishes itself through a soft
 * reference in V2RayServiceManager so the screen can later stop it with stopV2Ray.
 */
package app.tunnel.v2ray.service;

import android.content.Intent;
import android.net.VpnService;

import com.melvetro.ovpn.tunnel.config.ConfigUtil;
import com.melvetro.ovpn.tunnel.service.VPNService;

import java.lang.ref.SoftReference;

import engine.TunnelEngine;
import unnamed.V2RayServiceManager;

/** Runs the V2Ray core straight to the selected server. */
public class V2RayVpnService extends VpnService {
    private volatile TunnelEngine engine;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set before connecting so a disconnect can reach this service. The garbage collector may
        // clear the reference, so readers check get() for null.
        V2RayServiceManager.serviceControl = new SoftReference<>(this);
        ConfigUtil config = ConfigUtil.getInstance(this);
        String account = config.getSecureString("7sshUser") + ":" + config.getSecureString("7sshPass") + "\n";
        new Thread(() -> engine = VPNService.connect(this, false, account, (received, sent) -> {
        })).start();
        return START_NOT_STICKY;
    }

    /**
     * Clears the published reference first, then closes the engine if the connect thread has
     * already set it. With stopService false the service itself keeps running.
     */
    public void stopV2Ray(boolean stopService) {
        V2RayServiceManager.serviceControl = null;
        if (engine != null) engine.close();
        if (stopService) stopSelf();
    }
}
