/*
 * Profile fields filled by ConfigParser, with a check that a server name is set and a conversion
 * back to config text.
 */
package com.melvetro.ovpn.tunnel.core;

import android.content.Context;

import com.melvetro.ovpn.tunnel.R;

public class VpnProfile {
    public String mName;
    public String mProfileCreator;
    public String mUsername;
    public String mPassword;
    public boolean mUseCustomConfig;
    public String mServerName;
    public String mServerPort;
    public String mCustomConfigOptions = "";

    /** R.string.no_error_found, or the string id of what is wrong. */
    public int checkProfile(Context context) {
        return mServerName == null || mServerName.isEmpty() ? R.string.no_remote_defined : R.string.no_error_found;
    }

    /** The profile as OpenVPN's config text. */
    public String getConfigFile(Context context, boolean configForOvpn3) {
        // For name n, creator c, server h and port 443 the text starts "# n (c)\nremote h 443\n";
        // a null field appears as the word null.
        String config = "# " + mName + " (" + mProfileCreator + ")\nremote " + mServerName + " " + mServerPort + "\n";
        // The parsed options are appended only when mUseCustomConfig is set.
        return mUseCustomConfig ? config + mCustomConfigOptions : config;
    }
}
