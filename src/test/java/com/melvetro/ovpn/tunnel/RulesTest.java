/*
 * Robolectric tests of profile parsing and host rotation against the application context. The
 * first test feeds small configs to ConfigParser and checks the profile's validation result and
 * its regenerated config text. The second sets two SSH hosts and checks that they are handed out
 * in turn and that clearSplit restarts the rotation.
 */
package com.melvetro.ovpn.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.melvetro.ovpn.tunnel.config.ConfigUtil;
import com.melvetro.ovpn.tunnel.core.ConfigParser;
import com.melvetro.ovpn.tunnel.core.VpnProfile;
import com.melvetro.ovpn.tunnel.core.vpnutils.TunnelUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theProfileParserKeepsInlineBlocksAndRefusesBrokenProfiles() throws IOException {
        ConfigParser parser = new ConfigParser();
        parser.parseConfig(new StringReader("client\n# note\nremote vpn.example 443\n<ca>\nA\n</ca>\n"));
        VpnProfile profile = parser.convertProfile();
        profile.mUseCustomConfig = true;
        assertEquals(R.string.no_error_found, profile.checkProfile(context));
        String text = profile.getConfigFile(context, true);
        // Expects the comment line dropped, the remote line first, then client, with the inline ca
        // block kept verbatim.
        assertTrue(text, text.contains("remote vpn.example 443\nclient\n<ca>\nA\n</ca>\n") && !text.contains("note"));
        ConfigParser noRemote = new ConfigParser();
        noRemote.parseConfig(new StringReader("client\n"));
        // A profile with no remote must be rejected by checkProfile with its own message.
        assertEquals(R.string.no_remote_defined, noRemote.convertProfile().checkProfile(context));
        // An inline block that is never closed must make parsing fail with an IOException.
        assertThrows(IOException.class, () -> new ConfigParser().parseConfig(new StringReader("<ca>\nA\n")));
    }

    @Test
    public void hostsRotateInTurnAndClearSplitStartsAgain() {
        ConfigUtil config = ConfigUtil.getInstance(context);
        // Two hosts in one setting, separated by "; ".
        config.setServer("MTK_TYPE_SSH", "a.example; b.example", "22");
        StringBuilder hosts = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            TunnelUtils.restartRotateAndRandom();
            hosts.append(TunnelUtils.getHost()).append(' ');
        }
        config.clearSplit();
        TunnelUtils.restartRotateAndRandom();
        // Three restarts give a, b and a; after clearSplit the next restart begins again at a,
        // which gives the fourth a.
        assertEquals("a.example b.example a.example a.example", hosts + TunnelUtils.getHost());
    }
}
