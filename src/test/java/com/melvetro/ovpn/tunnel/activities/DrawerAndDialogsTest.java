/*
 * Robolectric tests of the main screen's navigation drawer and of the dialogs and screens its
 * items open. Each test checks what a user would see: drawer state, dialog fields, toasts, saved
 * settings, log lines and started activities. Several tests start a tunnel against a local
 * Listener port and poll background work with waitFor. Main-looper work is idled by hand so posted
 * UI updates run, and TunnelStatus is static, so it carries tunnel state across the whole process.
 */
package com.melvetro.ovpn.tunnel.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.melvetro.ovpn.tunnel.R;
import com.melvetro.ovpn.tunnel.logger.VPNLogs;
import com.melvetro.ovpn.tunnel.myhotspot.MainActivityWifi;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import unnamed.SupportAlertDialog;
import unnamed.TunnelStatus;

public class DrawerAndDialogsTest extends ScreenTestBase {
    /**
     * Selects a drawer item the way a tap would, by passing its MenuItem to the screen's handler.
     */
    private static void choose(OpenVPNClient screen, int item) {
        screen.onNavigationItemSelected(screen.<NavigationView>findViewById(R.id.navigation_view).getMenu().findItem(item));
    }

    private static SwitchCompat drawerSwitch(OpenVPNClient screen, int item) {
        // Each toggle item holds its switch inside the item's action view, found by the
        // drawer_switch id.
        return screen.<NavigationView>findViewById(R.id.navigation_view).getMenu().findItem(item).getActionView().findViewById(R.id.drawer_switch);
    }

    private static void settle(OpenVPNClient screen) {
        // One second of posted work starts the drawer animation; computeScroll steps the drawer's
        // settling once more and the last idle runs what that posted, so open or closed can be
        // asserted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.drawer).computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theDrawerOpensFromTheMenuButtonAndClosesAfterAChoice() {
        OpenVPNClient screen = launch();
        DrawerLayout drawer = screen.findViewById(R.id.drawer);
        // Simulates the menu button tap, passing a null view.
        screen.settings(null);
        settle(screen);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // Choosing an item must close the drawer, even though the item also opens a dialog.
        choose(screen, R.id.item_dns);
        settle(screen);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void customDnsAndUdpResolverAreSavedAndRefusedWhenEmptyOrConnected() throws Exception {
        OpenVPNClient screen = launch();
        choose(screen, R.id.item_dns);
        Dialog dns = ShadowDialog.getLatestDialog();
        ((EditText) dns.findViewById(R.id.custom_dns_primary)).setText("");
        dns.findViewById(R.id.custok_server_save).performClick();
        assertEquals(" DNS is empty", ShadowToast.getTextOfLatestToast());
        ((EditText) dns.findViewById(R.id.custom_dns_primary)).setText("1.1.1.1");
        dns.findViewById(R.id.custok_server_save).performClick();
        // A valid address must be saved to the config and must close the dialog.
        assertEquals("1.1.1.1", screen.mConfig.getDNSPRIMARY());
        assertFalse(dns.isShowing());
        choose(screen, R.id.item_udp);
        Dialog udp = ShadowDialog.getLatestDialog();
        ((EditText) udp.findViewById(R.id.custom_udpresolver)).setText("");
        udp.findViewById(R.id.custok_server_save).performClick();
        assertEquals("Empty!", ShadowToast.getTextOfLatestToast());
        ((EditText) udp.findViewById(R.id.custom_udpresolver)).setText("127.0.0.1:7400");
        udp.findViewById(R.id.custok_server_save).performClick();
        assertEquals("127.0.0.1:7400", screen.mConfig.getVpnUdpResolver());
        // While a tunnel is active both dialogs must be refused; try-with-resources closes the
        // listener afterwards.
        try (Listener server = new Listener()) {
            useServers(screen, server.port());
            start(screen, R.id.type_ssh);
            assertTrue(waitFor(TunnelStatus::isTunnelActive));
            for (int item : new int[]{R.id.item_dns, R.id.item_udp}) {
                // Cleared for each item so the previous item's toast cannot satisfy the next
                // assertion.
                ShadowToast.reset();
                choose(screen, item);
                assertEquals("Please Disconnect first!!", ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void forwardSwitchesAreSavedAndShapeTheTunnel() throws Exception {
        OpenVPNClient screen = launch();
        drawerSwitch(screen, R.id.dnsforward).setChecked(true);
        drawerSwitch(screen, R.id.udpforward).setChecked(true);
        // Switch changes must reach the config at once, without a save step.
        assertTrue(screen.mConfig.getVpnDnsForward() && screen.mConfig.getVpnUdpForward());
        try (Listener server = new Listener()) {
            useServers(screen, server.port());
            start(screen, R.id.type_udp);
            assertTrue(waitFor(() -> server.received().equals("user:secret\nudpgw 127.0.0.1:7300\n")));
            // DNS forwarding must show in the log with both resolver addresses listed.
            assertTrue(TunnelStatus.getLogs().toString().contains("DNS servers: 8.8.8.8, 8.8.4.4"));
            // The switches must be locked while the tunnel runs.
            assertFalse(drawerSwitch(screen, R.id.dnsforward).isEnabled());
        }
    }

    @Test
    public void ipHunterChecksThroughTheProxySetting() throws Exception {
        Listener proxy = new Listener();
        // The proxy answers every request with a complete 200 response and then closes the
        // connection.
        proxy.reply = "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok";
        OpenVPNClient screen = launch();
        // Points the hunter's proxy host and port at the local listener through the screen's
        // preferences.
        screen.mPref.edit().putString("7t_IPHUNT_PROXY", "127.0.0.1").putInt("7t_IPHUNT_PROXY_PORT", proxy.port()).apply();
        choose(screen, R.id.item_5);
        Dialog hunter = ShadowDialog.getLatestDialog();
        TextView check = hunter.findViewById(R.id.appButton1), message = hunter.findViewById(R.id.confimsg);
        // A two-second delay on the reply lets the test see the button while the check is still
        // running.
        proxy.delay = 2000;
        check.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one second of UI time the check must still be running, which shows the request
        // runs off the main thread.
        assertEquals("the screen does not wait for the network", "Checking...", check.getText().toString());
        assertTrue(message.getText().toString(), waitFor(() -> message.getText().toString().contains("Congrats")));
        assertEquals("Check Again", check.getText().toString());
        // With the proxy closed, the next check must end in the Disconnected message.
        proxy.close();
        check.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(waitFor(() -> message.getText().toString().contains("Disconnected")));
    }

    private static TextView shown(android.app.Activity screen) {
        // The first child of the content frame, which is the root view each screen sets.
        return (TextView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void logsHotspotAndExitScreens() throws Exception {
        OpenVPNClient screen = launch();
        // Nothing listens on the returned port, so the DNS tunnel must fail and TunnelStatus must
        // report it inactive.
        int port = startWithNothingListening(screen, R.id.type_dns);
        assertTrue(waitFor(() -> !TunnelStatus.isTunnelActive()));
        choose(screen, R.id.item_3);
        // The log screen is built from the intent the drawer item started; the first child of its
        // scroll view holds the text.
        ScrollView logs = (ScrollView) ((android.view.ViewGroup) Robolectric.buildActivity(VPNLogs.class, shadowOf(screen).getNextStartedActivity())
                .setup().get().findViewById(android.R.id.content)).getChildAt(0);
        String lines = ((TextView) logs.getChildAt(0)).getText().toString();
        // The log must contain the failed connection to that port and the profile list line.
        assertTrue(lines, lines.contains("Connection to localhost:" + port + " failed") && lines.contains("Profiles: [DefaultProfile]"));
        choose(screen, R.id.item_4);
        Intent hotspot = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivityWifi.class.getName(), hotspot.getComponent().getClassName());
        // Without the nearby Wi-Fi permission the hotspot screen asks for it; after it is granted,
        // a fresh instance starts the hotspot.
        assertTrue(shown(Robolectric.buildActivity(MainActivityWifi.class, hotspot).setup().get()).getText().toString().contains("permission"));
        shadowOf(app).grantPermissions(android.Manifest.permission.NEARBY_WIFI_DEVICES);
        assertEquals("Starting the hotspot...", shown(Robolectric.buildActivity(MainActivityWifi.class, hotspot).setup().get()).getText().toString());
        choose(screen, R.id.item_6);
        // The exit item opens a SupportAlertDialog, whose controller exposes the message view
        // filled in during onCreate.
        SupportAlertDialog exit = (SupportAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to minimize or exit?", exit.controller.messageView.getText().toString());
        // The neutral button must start an intent with the HOME category, which sends the app to
        // the background.
        exit.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
