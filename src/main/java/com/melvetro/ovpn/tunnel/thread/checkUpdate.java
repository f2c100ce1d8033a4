/*
 * Fetches a URL's body on a new background thread and reports it to a Listener on the main thread,
 * with an optional progress dialog shown in the meantime. start creates the dialog and a
 * main-looper Handler on the calling thread, and the worker does the blocking HTTP request. Every
 * result, a body or an IOException, is posted to finish, which dismisses the dialog before it
 * calls the listener.
 */
package com.melvetro.ovpn.tunnel.thread;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Downloads a config off the main thread and hands the body to its listener on the main thread. */
@SuppressWarnings("deprecation")
public class checkUpdate {
    public interface Listener {
        void onCompleted(String result);

        void onError(String err);
    }

    private final Context context;
    private final String url;
    private final Listener listener;

    public checkUpdate(Context context, String url, Listener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    public void start(boolean showProgress) {
        // The dialog is created on the calling thread before the worker starts. It is null when
        // showProgress is false, and finish treats null as nothing to dismiss.
        final ProgressDialog progress = showProgress ? ProgressDialog.show(context, null, "Checking for updates...") : null;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Connecting and reading each give up after 10 seconds with an IOException, which
                // ends in onError.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                // Any status other than 200, even another 2xx, becomes an IOException so it
                // reaches onError with its code and message, e.g. "java.io.IOException: HTTP 404
                // Not Found".
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                try (InputStream in = connection.getInputStream()) {
                    // The whole body is read into memory and always decoded as UTF-8, whatever
                    // charset the response declares.
                    String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    main.post(() -> finish(progress, () -> listener.onCompleted(body)));
                }
            } catch (IOException e) {
                main.post(() -> finish(progress, () -> listener.onError(e.toString())));
            }
        }).start();
    }

    /**
     * Runs on the main thread through the Handler, so the dialog is gone before the listener acts.
     */
    private static void finish(ProgressDialog progress, Runnable report) {
        if (progress != null) progress.dismiss();
        report.run();
    }
}
