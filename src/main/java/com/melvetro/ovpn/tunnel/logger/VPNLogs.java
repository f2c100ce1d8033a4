/*
 * Screen that shows the collected tunnel log lines in one scrolling text view, each line on its
 * own.
 */
package com.melvetro.ovpn.tunnel.logger;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.TunnelStatus;

/** The tunnel's log lines, newest last. */
public class VPNLogs extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView logs = new TextView(this);
        logs.setPadding(24, 24, 24, 24);
        // Lines are joined with <br> and read as HTML, so any markup in a line is rendered rather
        // than shown as text.
        logs.setText(Html.fromHtml(TextUtils.join("<br>", TunnelStatus.getLogs()), Html.FROM_HTML_MODE_LEGACY));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(logs);
        setContentView(scroll);
    }
}
