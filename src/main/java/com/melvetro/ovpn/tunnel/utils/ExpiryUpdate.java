/*
 * Declares only a nested callback interface with four outcomes of an expiry-date lookup.
 */
package com.melvetro.ovpn.tunnel.utils;

public class ExpiryUpdate {
    public static class ExpiryTknetwork {
        public interface ExpireDateListener {
            void onExpireDate(String expire);

            void onDeviceNotMatch(String result);

            void onAuthFailed(String message);

            void onError(String error);
        }
    }
}
