/*
 * A demonstration rather than a check: it prints the screen's state and renders the window to
 * target/screen.png. It then starts OpenVPN against a local Listener, waits, prints, stops and
 * prints again. waitFor results are ignored, so a slow connection shows only in the printed state.
 * NATIVE graphics mode makes drawing produce real pixels.
 */
package com.melvetro.ovpn.tunnel.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Spinner;

import com.melvetro.ovpn.tunnel.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.TunnelStatus;

/** Starts the app under Robolectric (mvn -B test -Dtest=StartExample), shows its screen, then START and STOP. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends ScreenTestBase {
    private static String names(OpenVPNClient screen, int id) {
        Spinner list = screen.findViewById(id);
        List<String> names = new ArrayList<>();
        // Each item must be a JSONObject, or the cast throws; an entry without Name prints as an
        // empty string.
        for (int i = 0; i < list.getCount(); i++) names.add(((JSONObject) list.getItemAtPosition(i)).optString("Name"));
        return names.toString();
    }

    private static void print(OpenVPNClient screen) {
        System.out.println("status: " + text(screen, R.id.status) + " | button: " + text(screen, R.id.btn_connect)
                + " | config version: " + text(screen, R.id.config_version) + " | servers: " + names(screen, R.id.profile)
                + " | networks: " + names(screen, R.id.networks) + " | time left: " + text(screen, R.id.tvTimeRemain)
                + " | duration: " + text(screen, R.id.duration));
    }

    @Test
    public void start() throws Exception {
        OpenVPNClient screen = launch();
        print(screen);
        View root = screen.getWindow().getDecorView();
        // measure and layout must come first: a view never laid out has zero size and draws
        // nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream creates no folders, so target must already exist in the working
        // directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved target/screen.png");
        try (Listener server = new Listener()) {
            useServers(screen, server.port());
            System.out.println("START (OpenVPN) against a listener on localhost:" + server.port());
            start(screen, R.id.type_ovpn);
            waitFor(() -> text(screen, R.id.status).equals("Connected"));
            waitFor(() -> !text(screen, R.id.duration).isEmpty());
            print(screen);
            System.out.println("STOP");
            screen.findViewById(R.id.btn_connect).performClick();
            waitFor(() -> !TunnelStatus.isTunnelActive());
            print(screen);
        }
    }
}
