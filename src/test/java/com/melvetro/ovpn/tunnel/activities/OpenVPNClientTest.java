package com.melvetro.ovpn.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;
import android.widget.TextView;

import com.melvetro.ovpn.tunnel.R;

import org.junit.Test;

import java.io.File;

public class OpenVPNClientTest extends ScreenTestBase {
    @Test
    public void firstStartStoresTheDefaultConfigAndFillsTheLists() {
        OpenVPNClient screen = launch();
        assertEquals("1", ((TextView) screen.findViewById(R.id.config_version)).getText().toString());
        assertEquals(1, ((Spinner) screen.findViewById(R.id.profile)).getCount());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.networks)).getCount());
        assertTrue(new File(app.getFilesDir(), "DefaultProfile.ovpn").exists());
        assertEquals("0d:2h:0m:0s", ((TextView) screen.findViewById(R.id.tvTimeRemain)).getText().toString());
    }
}
