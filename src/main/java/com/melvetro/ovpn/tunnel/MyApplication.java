/*
 * Keeps the running Application in a static field so static helpers can reach the app's private
 * preferences. getPrivateSharedPreferences only works after onCreate has set that field.
 */
package com.melvetro.ovpn.tunnel;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class MyApplication extends Application {
    private static MyApplication app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static SharedPreferences getPrivateSharedPreferences() {
        return app.getSharedPreferences("mtk_private", Context.MODE_PRIVATE);
    }

    public static void restart_app(Context context) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // CLEAR_TASK together with NEW_TASK drops the app's current task and starts the launch
        // activity afresh, while the process itself keeps running.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
