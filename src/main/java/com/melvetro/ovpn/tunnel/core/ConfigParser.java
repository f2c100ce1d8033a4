/*
 * Splits an OpenVPN profile into its first remote line and everything else. Option lines are
 * trimmed and kept, while comments and blank lines are dropped. Inline blocks are copied line by
 * line until their closing tag. convertProfile then puts the remote's host and port in a
 * VpnProfile and the rest in its custom options.
 */
package com.melvetro.ovpn.tunnel.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/** Reads an OpenVPN profile: its options, one a line, and its inline <x>...</x> blocks. */
public class ConfigParser {
    private final StringBuilder options = new StringBuilder();
    private String[] remote;

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("<") && line.endsWith(">")) {
                // For <ca> the closing tag is </ca>. Lines inside the block are copied untrimmed,
                // and lines starting with # or ; are kept there.
                String end = "</" + line.substring(1);
                options.append(line).append('\n');
                while ((line = in.readLine()) != null && !line.trim().equals(end)) options.append(line).append('\n');
                // A block left open to the end of the input is rejected rather than partly copied.
                if (line == null) throw new IOException("No " + end + " in the profile");
                options.append(end).append('\n');
            } else if (line.startsWith("remote ") && remote == null) {
                remote = line.split("\\s+");
            } else {
                options.append(line).append('\n');
            }
        }
    }

    public VpnProfile convertProfile() {
        VpnProfile profile = new VpnProfile();
        if (remote != null) {
            profile.mServerName = remote[1];
            // For "remote h 443 udp" the server is h and the port is 443, and with no port 1194 is
            // used. A host is always present here, since the trimmed line must still start with
            // "remote ".
            profile.mServerPort = remote.length > 2 ? remote[2] : "1194";
        }
        profile.mCustomConfigOptions = options.toString();
        return profile;
    }
}
