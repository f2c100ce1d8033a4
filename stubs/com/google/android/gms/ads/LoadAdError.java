// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad network is reached.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    /**
     * The real LoadAdError also carries a code, domain and response info; only the message is kept
     * here.
     */
    public LoadAdError(String message) {
        super(message);
    }

    /** The error every load ends in here. */
    public static LoadAdError noNetwork() {
        return new LoadAdError("No ad network on this device");
    }
}
