/*
 * Robolectric tests that drive the OpenVPNClient screen as a user would, then check what it shows,
 * stores and sends. Each test launches the screen through ScreenTestBase and acts on its views or
 * menu. It then pumps the main looper and started services with idle, idleFor or waitFor before
 * asserting on views, preferences, toasts and dialogs. Tunnels are pointed at a local Listener
 * with useServers before START. A Listener takes one connection, so every tunnel run gets its own.
 * Config downloads answer with the static updateBody, which must be set before the request it
 * should answer.
 */
package com.melvetro.ovpn.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.melvetro.ovpn.tunnel.MyApplication;
import com.melvetro.ovpn.tunnel.R;
import com.melvetro.ovpn.tunnel.view.CircleProgressBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import unnamed.SupportAlertDialog;
import unnamed.TunnelStatus;

public class OpenVPNClientTest extends ScreenTestBase {
    /**
     * Both %s and %1$s take the first argument, so String.format(CONFIG, "3") gives Version "3"
     * and ReleaseNotes "notes 3". Its two servers and one HTTP network are what the import and
     * update tests count.
     */
    private static final String CONFIG = "{\"Version\":\"%s\",\"ReleaseNotes\":\"notes %1$s\",\"contactSupport\":\"\",\"Ovpn_Cert\":\"\","
            + "\"Servers\":[{\"Name\":\"A\",\"Type\":\"MTK_TYPE_OVPN\",\"Host\":\"localhost\",\"Port\":\"1\"},"
            + "{\"Name\":\"B\",\"Type\":\"MTK_TYPE_OVPN\",\"Host\":\"localhost\",\"Port\":\"1\"}],"
            + "\"HTTPNetworks\":[{\"Name\":\"H\",\"Payload\":\"\"}],\"SSLNetworks\":[]}";

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due, so countdowns
     * advance without real waiting; unlike idle, it runs no started services.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Assumes the newest dialog is a SupportAlertDialog; any other dialog makes the cast throw.
     */
    private static String latestDialogMessage() {
        return ((SupportAlertDialog) ShadowDialog.getLatestDialog()).controller.messageView.getText().toString();
    }

    @Test
    public void firstStartStoresTheDefaultConfigAndFillsTheLists() {
        OpenVPNClient screen = launch();
        assertEquals("1", text(screen, R.id.config_version));
        assertEquals(1, ((Spinner) screen.findViewById(R.id.profile)).getCount());
        assertEquals(2, ((Spinner) screen.findViewById(R.id.networks)).getCount());
        assertTrue(new File(app.getFilesDir(), "DefaultProfile.ovpn").exists());
        // The usage allowance starts at two hours, shown as days, hours, minutes and seconds
        // without zero padding.
        assertEquals("0d:2h:0m:0s", text(screen, R.id.tvTimeRemain));
        assertTrue(latestDialogMessage().contains("telegram support channel"));
        SupportAlertDialog join = (SupportAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Later", join.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // idle lets the click's work run before the started ACTION_VIEW activity is read.
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void theTunnelTypeChoosesTheServersAndAutoLogInHidesTheAccount() {
        OpenVPNClient screen = launch();
        // check fires the group's change listener as a tap would, and idle runs what it posts.
        screen.<android.widget.RadioGroup>findViewById(R.id.tunnel_radio).check(R.id.type_ssh);
        idle();
        Spinner servers = screen.findViewById(R.id.profile);
        assertEquals("Local SSH", ((TextView) servers.getSelectedView()).getText().toString());
        assertEquals(2, screen.mPref.getInt("manual_tunnel_radio", 0));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ac_ly).getVisibility());
        screen.<android.widget.RadioGroup>findViewById(R.id.tunnel_radio).check(R.id.type_v2ray);
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.ac_ly).getVisibility());
        assertEquals("v2ray", screen.mConfig.getSecureString("7sshUser"));
        ((Spinner) screen.findViewById(R.id.networks)).setSelection(1);
        // Spinner selection callbacks run from the looper, so idle must come before the stored
        // position is read.
        idle();
        assertEquals(1, screen.mPref.getInt("7t_NETWORK_POSITION", 0));
    }

    @Test
    public void theAccountIsKeptAsTypedAndAnEmptyOneIsRefused() {
        OpenVPNClient screen = launch();
        screen.findViewById(R.id.btn_connect).performClick();
        assertEquals("Server Account is empty!", ShadowToast.getTextOfLatestToast());
        assertFalse(TunnelStatus.isTunnelActive());
        ((TextView) screen.findViewById(R.id.x_username)).setText(" user ");
        // The username is stored trimmed as soon as the text changes, without pressing START.
        assertEquals("user", screen.mPref.getString("_screenUsername_key", ""));
    }

    @Test
    public void startReachesConnectedAndStopEndsItOnEveryType() throws Exception {
        OpenVPNClient screen = launch();
        TextView status = screen.findViewById(R.id.status);
        TextView button = screen.findViewById(R.id.btn_connect);
        // Each type gets its own Listener, since a Listener accepts only one connection and is
        // closed at the end of each pass.
        for (int type : new int[]{R.id.type_ovpn, R.id.type_udp, R.id.type_ssh, R.id.type_dns, R.id.type_v2ray}) {
            try (Listener server = new Listener()) {
                useServers(screen, server.port());
                start(screen, type);
                assertTrue(waitFor(() -> status.getText().toString().equals("Connected")));
                // One second on the clock brings the duration to 01 to 09 seconds.
                idleFor(1);
                assertEquals("STOP", button.getText().toString());
                assertEquals(Color.GREEN, status.getCurrentTextColor());
                assertEquals(100f, ((CircleProgressBar) screen.findViewById(R.id.circle_progress)).getProgress(), 0.1);
                assertTrue(text(screen, R.id.duration).matches("00h:00m:0[1-9]s"));
                // v2ray sends "v2ray" as user and password in place of the typed account, matching
                // what choosing it stores; the other types send user:secret as typed by start.
                assertTrue(waitFor(() -> server.received().contains(type == R.id.type_v2ray ? "v2ray:v2ray" : "user:secret")));
                if (type == R.id.type_ovpn || type == R.id.type_ssh) {
                    // OpenVPN and SSH first send an HTTP CONNECT naming the server's host and
                    // port, ended by an empty line.
                    assertTrue(server.received().startsWith("CONNECT localhost:" + server.port() + " HTTP/1.1\r\nHost: localhost\r\n\r\n"));
                }
                button.performClick();
                assertTrue(waitFor(() -> status.getText().toString().equals("Disconnected")));
                assertEquals("START", button.getText().toString());
                assertEquals(Color.RED, status.getCurrentTextColor());
            }
        }
        // The log builds up over all five runs and must name the stored profile.
        assertTrue(TunnelStatus.getLogs().toString().contains("Profiles: [DefaultProfile]"));
    }

    @Test
    public void startWithNothingListeningEndsNotConnected() throws Exception {
        OpenVPNClient screen = launch();
        // The port was bound and released just before START, so the connect is refused and the log
        // must name it.
        int port = startWithNothingListening(screen, R.id.type_ssh);
        assertTrue(waitFor(() -> text(screen, R.id.status).equals("Disconnected") && !TunnelStatus.isTunnelActive()));
        assertTrue(TunnelStatus.getLogs().toString().contains("Connection to localhost:" + port + " failed"));
        assertEquals("START", text(screen, R.id.btn_connect));
    }

    @Test
    public void anSslNetworkSendsItsServerName() throws Exception {
        OpenVPNClient screen = launch();
        // Replaces the network list stored under "1" with one SSL network; its SNI must reach the
        // server, as a TLS client hello carries the name unencrypted.
        screen.networkData.updateData("1", "[{\"Name\":\"TLS\",\"SNI\":\"sni.example\"}]");
        try (Listener server = new Listener()) {
            useServers(screen, server.port());
            start(screen, R.id.type_ssh);
            assertTrue(waitFor(() -> server.received().contains("sni.example")));
        }
        // Closing the listener drops the connection, after which the screen must still end
        // Disconnected.
        assertTrue(waitFor(() -> text(screen, R.id.status).equals("Disconnected")));
    }

    @Test
    public void trafficDurationAndGraphComeFromEachTunnelsCounter() throws Exception {
        OpenVPNClient screen = launch();
        for (int type : new int[]{R.id.type_ovpn, R.id.type_ssh}) {
            try (Listener server = new Listener()) {
                // reply must be set before the client connects, as the Listener thread reads it
                // right after accepting; 3072 / 1024 shows as 3.0 KB.
                server.reply = "x".repeat(3072);
                useServers(screen, server.port());
                start(screen, type);
                assertTrue(waitFor(() -> {
                    // Each try moves the clock one second so the screen's timed counter refresh
                    // can run.
                    idleFor(1);
                    return text(screen, R.id.bytes_in).equals("3.0 KB");
                }));
                assertEquals(View.VISIBLE, screen.findViewById(R.id.chart).getVisibility());
                assertTrue(((LineChart) screen.findViewById(R.id.chart)).getPoints().stream().mapToLong(Long::longValue).sum() >= 3072);
                screen.findViewById(R.id.btn_connect).performClick();
                assertTrue(waitFor(() -> !TunnelStatus.isTunnelActive()));
            }
        }
    }

    @Test
    public void usageTimeCountsDownWhileConnectedIsKeptAndStopsTheTunnelAtZero() throws Exception {
        OpenVPNClient screen = launch();
        try (Listener server = new Listener()) {
            useServers(screen, server.port());
            start(screen, R.id.type_ssh);
            assertTrue(waitFor(() -> text(screen, R.id.status).equals("Connected")));
            // Three connected seconds take 2h down to 1h 59m 57s, hence the prefix 0d:1h:59m:5.
            idleFor(3);
            String left = text(screen, R.id.tvTimeRemain);
            assertTrue(left, left.startsWith("0d:1h:59m:5"));
            String saved = app.getSharedPreferences("com.google.android.gms.mesurement.pref", 0).getString("kfCiYUG9LVf", "");
            // The kept value may be anything but plain digits.
            assertFalse(saved.matches("\\d+"));
            screen.findViewById(R.id.btn_connect).performClick();
            assertTrue(waitFor(() -> !TunnelStatus.isTunnelActive()));
            left = text(screen, R.id.tvTimeRemain);
            // Once stopped, the countdown halts, and the time left survives destroying and
            // relaunching the screen.
            idleFor(3);
            assertEquals(left, text(screen, R.id.tvTimeRemain));
            controller.pause().stop().destroy();
            OpenVPNClient again = launch();
            assertEquals(left, text(again, R.id.tvTimeRemain));
        }
        try (Listener server = new Listener()) {
            // launch replaced controller, so this is the relaunched screen.
            useServers(controller.get(), server.port());
            start(controller.get(), R.id.type_ssh);
            assertTrue(waitFor(() -> TunnelStatus.isTunnelActive()));
            // Less than two hours remain, so two hours on the clock use them up and the tunnel
            // must stop itself.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2));
            assertTrue(waitFor(() -> !TunnelStatus.isTunnelActive()));
        }
    }

    @Test
    public void addTimeLoadsARewardedAd() {
        OpenVPNClient screen = launch();
        TextView add = screen.findViewById(R.id.btnAddTime);
        add.performClick();
        idle();
        assertEquals("Rewarded Ad Failed!", ShadowToast.getTextOfLatestToast());
        // With an ad handed to RewardedAd.setNextAdForTest, the next press earns the reward: 2h +
        // 3h gives 0d:5h:0m:0s, then the button stays disabled for up to 30 seconds.
        RewardedAd.setNextAdForTest(new RewardedAd());
        add.performClick();
        idleFor(1);
        assertTrue(text(screen, R.id.tvTimeRemain).startsWith("0d:5h:0m:0s"));
        assertFalse(add.isEnabled());
        assertTrue(add.getText().toString().startsWith("Refresh in "));
        idleFor(30);
        assertEquals("ADD +3HR", add.getText().toString());
    }

    private void importConfig(OpenVPNClient screen, String text) {
        // Each import registers a new stream for the uri, since a stream can be read only once.
        Uri uri = Uri.parse("content://files/config.json");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(text.getBytes()));
        // mImport must ask for a file with ACTION_GET_CONTENT; the test answers with the uri as a
        // picker would, and idles so the result is read.
        screen.mImport(null);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void importReplacesTheListsOnlyWithANewerConfig() {
        OpenVPNClient screen = launch();
        // The importer must find the JSON inside the surrounding text; version 2 beats 1, so both
        // lists are replaced.
        importConfig(screen, "saved " + String.format(CONFIG, "2") + " text");
        assertEquals("2", text(screen, R.id.config_version));
        assertEquals(2, ((Spinner) screen.findViewById(R.id.profile)).getCount());
        assertEquals(1, ((Spinner) screen.findViewById(R.id.networks)).getCount());
        importConfig(screen, String.format(CONFIG, "2"));
        assertEquals("Your config is up to date", ShadowToast.getTextOfLatestToast());
        importConfig(screen, "not a config");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("JSONObject"));
    }

    @Test
    public void updateFromTheConfigUrl() {
        // Set before launch, so the check made on start already receives version 3 and its release
        // notes.
        updateBody = String.format(CONFIG, "3");
        OpenVPNClient screen = launch();
        assertTrue(waitFor(() -> text(screen, R.id.config_version).equals("3")));
        assertEquals("Release Note", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertEquals("notes 3", latestDialogMessage());
        assertEquals("Close", ((SupportAlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        android.view.MenuItem update = screen.<com.google.android.material.navigation.NavigationView>findViewById(R.id.navigation_view).getMenu().findItem(R.id.item_1);
        // item_1 requests the config again; with version 3 still served, a dialog says it is up to
        // date.
        screen.onNavigationItemSelected(update);
        assertTrue(waitFor(() -> "Your config is up to date".equals(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
        updateBody = String.format(CONFIG, "4");
        screen.onNavigationItemSelected(update);
        assertTrue(waitFor(() -> text(screen, R.id.config_version).equals("4")));
        assertEquals(2, ((Spinner) screen.findViewById(R.id.profile)).getCount());
        // null makes the server answer 404, which must show in a toast and leave the stored
        // version at 4.
        updateBody = null;
        screen.onNavigationItemSelected(update);
        assertTrue(waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("HTTP 404")));
        assertEquals("4", MyApplication.getPrivateSharedPreferences().getString("7t_CONFIG_VERSION", ""));
        // recreate destroys the screen: its scheduled update thread must end, and the new screen
        // must leave exactly one.
        java.util.Set<Thread> timers = updateTimers();
        assertFalse(timers.isEmpty());
        controller.recreate();
        assertTrue("the update timer ends with its screen", waitFor(() -> timers.stream().noneMatch(Thread::isAlive)));
        assertEquals(1, updateTimers().size());
    }

    /** The app's threads waiting for their next run in a ScheduledThreadPoolExecutor. */
    private static java.util.Set<Thread> updateTimers() {
        // A thread counts when it shares the test thread's group and one of its frames is in
        // DelayedWorkQueue, where a scheduled executor's worker waits; a worker running its task
        // at that moment is missed.
        return Thread.getAllStackTraces().entrySet().stream().filter(e -> e.getKey().getThreadGroup() == Thread.currentThread().getThreadGroup()
                && java.util.Arrays.stream(e.getValue()).anyMatch(
                f -> f.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue"))).map(java.util.Map.Entry::getKey).collect(java.util.stream.Collectors.toSet());
    }
}
