/*
 * Drives the main screen of a multi-protocol tunnel client: it loads server and network lists from
 * local databases into two spinners, starts or stops the tunnel through VPN consent and a
 * background service, and mirrors tunnel state and traffic on screen. State and traffic arrive
 * through TunnelStatus listener callbacks that post back to the UI thread, while a one-second
 * handler loop pulls byte counts for the active server type and feeds them back into TunnelStatus.
 * A usage countdown limits connected time and is saved encrypted between launches; rewarded ads
 * add hours to it, and when it runs out the tunnel stops. Remote or imported config JSON replaces
 * the stored lists when its Version is higher than the saved one, and a scheduled task repeats the
 * remote check every two minutes. onCreate must run first, because nearly every other method
 * relies on the preferences, databases and views it sets up.
 */
package com.melvetro.ovpn.tunnel.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.tunnel.v2ray.service.V2RayVpnService;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melvetro.ovpn.tunnel.MyApplication;
import com.melvetro.ovpn.tunnel.R;
import com.melvetro.ovpn.tunnel.adapter.NetworksSpinnerAdapter;
import com.melvetro.ovpn.tunnel.adapter.ServerSpinnerAdapter;
import com.melvetro.ovpn.tunnel.config.ConfigDataBase;
import com.melvetro.ovpn.tunnel.config.ConfigUtil;
import com.melvetro.ovpn.tunnel.core.ConfigParser;
import com.melvetro.ovpn.tunnel.core.VpnProfile;
import com.melvetro.ovpn.tunnel.core.vpnutils.TunnelUtils;
import com.melvetro.ovpn.tunnel.logger.VPNLogs;
import com.melvetro.ovpn.tunnel.myhotspot.MainActivityWifi;
import com.melvetro.ovpn.tunnel.service.OpenVPNService;
import com.melvetro.ovpn.tunnel.service.VPNService;
import com.melvetro.ovpn.tunnel.thread.checkUpdate;
import com.melvetro.ovpn.tunnel.utils.ExpiryUpdate;
import com.melvetro.ovpn.tunnel.utils.FileUtils;
import com.melvetro.ovpn.tunnel.utils.RetrieveData;
import com.melvetro.ovpn.tunnel.utils.util;
import com.melvetro.ovpn.tunnel.view.CircleProgressBar;
import com.melvetro.ovpn.tunnel.view.GraphHelper;
import com.melvetro.ovpn.tunnel.view.StatisticGraphData;
import com.github.mikephil.charting.charts.LineChart;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.openvpn.openvpn.PasswordUtil;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AesCipher;
import unnamed.ConnectionLevel;
import unnamed.DrawerToggle;
import unnamed.PermissionHelper;
import unnamed.SupportAlertDialog;
import unnamed.SupportDialogBuilder;
import unnamed.TrafficCountListener;
import unnamed.TrafficFormatter;
import unnamed.TunnelStateListener;
import unnamed.TunnelStatus;
import unnamed.V2RayServiceManager;

@SuppressWarnings("deprecation")
public class OpenVPNClient extends OpenVPNClientBase implements TunnelStateListener, ExpiryUpdate.ExpiryTknetwork.ExpireDateListener, NavigationView.OnNavigationItemSelectedListener, TrafficCountListener, View.OnClickListener {
    /**
     * Request code for the VpnService consent screen; onActivityResult calls start_connect again
     * when the user grants it.
     */
    private static final int START_BIND_CALLED = 1;
    /**
     * Request code for the file picker opened by mImport; the picked file is parsed as config JSON
     * in onActivityResult.
     */
    private static final int REQUEST_IMPORT_FILE = 2;
    /**
     * Request code passed to the in-app update flow started in onCreate.
     */
    private static final int RC_APP_UPDATE = 100;

    /**
     * Static, so the value outlives a recreated activity; updateState sets it on "Connected",
     * applyStateUpdate recomputes it from every status string, and doUpdateLayout branches on it.
     */
    private static boolean isConnected = false;
    /**
     * Running totals for the SERVER_TYPE_UDP_HYSTERIA_V1 type only: show_stats adds each new
     * sample to them, and stopTunnelService sets both back to zero before the next session.
     */
    private static long m_SentBytes = 0;
    private static long m_ReceivedBytes = 0;
    public String interstitialID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * Holds at most one loaded rewarded ad; loadRewardedAd only starts a load while this is null,
     * and every show or failure path clears it so an ad is never shown twice.
     */
    private RewardedAd rewardedAd;
    /**
     * Progress dialog that loadingAds creates before the ad load starts; both load callbacks
     * dismiss it, so it must exist before loadRewardedAd runs.
     */
    private ProgressDialog pd;
    private AdView mAdView;
    private boolean isLoading;
    private CircleProgressBar circleProgressBar;
    private TextView status_view;
    private ConfigUtil configUtil;
    private Button btn_connector;
    private Spinner ServerSpin, NetworkSpin;
    private SupportAlertDialog mDialog;
    private RadioGroup mTunnelType;
    private TextView ac_xp, Config_vers;
    private Handler mHandler;
    private Button btnAddTime;
    private TextView tvTimeRemain;
    private TextView byteIn_view, byteOut_view, duration_view;
    private boolean isdown;
    private AppUpdateManager mAppUpdateManager;
    /**
     * Single-thread scheduler that triggers the config check every 120 seconds; created in
     * onCreate and shut down in onDestroy.
     */
    private ScheduledExecutorService autoUpdate;
    private SwitchCompat dnsforward, udpforward;
    private GraphHelper mDataGraph;
    private LineChart mDataChart;
    private DrawerLayout drawer;
    private EditText xUser;
    private EditText xPass;
    private View myView;
    private PrefUtil prefs;
    private PasswordUtil pwds;
    private util mUtils;
    /**
     * Stops checkAutoUpdate from starting a second config download while one is in flight; every
     * completion, error and parse-failure path resets it.
     */
    private boolean isCheckUpdateIsRunning = false;
    private CountDownTimer mCountDownTimer;
    /**
     * True while mCountDownTimer is live; pauseTimer is only reached after a check of this flag,
     * except from the timer's own onFinish.
     */
    private boolean mTimerRunning;
    /**
     * Set once resumeTime has added the stored balance; onResume checks it so that returning to
     * the screen does not add the saved time again.
     */
    private boolean mTimerEnabled;
    /**
     * Remaining usage time in milliseconds: setTime adds to it, each countdown tick overwrites it,
     * and updateCountDownText renders it.
     */
    private long mTimeLeftInMillis;
    /**
     * Milliseconds left on the 30-second add-time cooldown, written by btnTimer's ticks and read
     * by updateBtnText.
     */
    private long mTimeLeftBtn;
    /**
     * Copy of the balance taken whenever time is added; start grants the default two hours when it
     * is zero, and the countdown's onFinish sets it back to zero.
     */
    private long saved_ads_time;
    /**
     * Wall-clock instant at which the current countdown should end, computed in startTimer.
     */
    private long mEndTime;
    private CountDownTimer mBtnCountDown;
    private InterstitialAd mInterstitialAd;
    /**
     * Handler on the thread that created the activity, used to repeat stats_timer_task.
     */
    private final Handler stats_timer_handler = new Handler();
    private String TAG = "OpenVPNClient";
    /**
     * One-second stats loop: while the tunnel is active it refreshes the elapsed-time label, then
     * pulls traffic and posts itself again through schedule_stats, so it keeps running until
     * cancel_stats removes the pending post.
     */
    private final Runnable stats_timer_task = new Runnable() {
        @Override
        public void run() {
            if (TunnelStatus.isTunnelActive()) {
                // Shows a zeroed duration until upDateBytes reports a connection, even though the
                // tunnel already counts as active.
                duration_view.setText(upDateBytes.isConnected() ? upDateBytes.elapsedTimeToDisplay(upDateBytes.getElapsedTime()) : "00h:00m:00s");
            }
            show_stats();
            schedule_stats();
        }
    };
    /**
     * Registered with the update manager in onCreate and unregistered in onDestroy, so the
     * listener does not outlive the activity.
     */
    private InstallStateUpdatedListener installUpdatelistener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState installState) {
            installState.installStatus();
        }
    };

    /**
     * Binds every view field and wires up its listener; it reads configUtil, mPref and mEditor, so
     * onCreate must set those first, and every later method that touches a view depends on this
     * having run.
     */
    private void loadIds() {
        ac_xp = findViewById(R.id.ac_xp);
        ac_xp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        btn_connector = findViewById(R.id.btn_connect);
        circleProgressBar = findViewById(R.id.circle_progress);
        duration_view = findViewById(R.id.duration);
        byteIn_view = findViewById(R.id.bytes_in);
        byteOut_view = findViewById(R.id.bytes_out);
        status_view = findViewById(R.id.status);
        Config_vers = findViewById(R.id.config_version);
        ServerSpin = findViewById(R.id.profile);
        NetworkSpin = findViewById(R.id.networks);
        mDataChart = findViewById(R.id.chart);
        // The graph helper is bound to the chart here; show_stats calls start on it once the
        // tunnel reports connected.
        mDataGraph = GraphHelper.getHelper().with(this).color(getResources().getColor(R.color.colorPrimary)).chart(mDataChart);
        // Placeholder dialog, so showDialog can always call isShowing without a null check.
        mDialog = new SupportDialogBuilder(this).create();
        xUser = findViewById(R.id.x_username);
        xPass = findViewById(R.id.x_password);
        NavigationView navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);
        drawer = findViewById(R.id.drawer);
        DrawerToggle actionBarDrawerToggle = new DrawerToggle(this, drawer);
        drawer.addDrawerListener(actionBarDrawerToggle);
        // Enable the drawer indicator, then sync it with the current drawer state
        DrawerLayout toggleDrawer = actionBarDrawerToggle.drawerLayout;
        // Runs only on the first pass: picks the close or open description from the start drawer's
        // current state, installs the indicator with it, then marks the indicator enabled so this
        // block is skipped afterwards.
        if (!actionBarDrawerToggle.indicatorEnabled) {
            int descriptionRes = toggleDrawer.isDrawerOpen(Gravity.START)
                    ? actionBarDrawerToggle.closeDescriptionRes
                    : actionBarDrawerToggle.openDescriptionRes;
            // The flag is only recorded, once, when the navigation button is not visible; nothing
            // else is done with it here.
            if (!actionBarDrawerToggle.homeAsUpWarned && !actionBarDrawerToggle.delegate.isNavigationVisible()) {
                actionBarDrawerToggle.homeAsUpWarned = true;
            }
            actionBarDrawerToggle.delegate.setUpIndicator(actionBarDrawerToggle.arrowDrawable, descriptionRes);
            actionBarDrawerToggle.indicatorEnabled = true;
        }
        // Position 1.0 matches an open start drawer and 0.0 a closed one, so the indicator starts
        // out in step with the drawer.
        actionBarDrawerToggle.setPosition(toggleDrawer.isDrawerOpen(Gravity.START) ? 1.0F : 0.0F);
        // Applies the description again after the position change; after the first block this is
        // always true, so on the first pass the description is set twice.
        if (actionBarDrawerToggle.indicatorEnabled) {
            int descriptionRes = toggleDrawer.isDrawerOpen(Gravity.START)
                    ? actionBarDrawerToggle.closeDescriptionRes
                    : actionBarDrawerToggle.openDescriptionRes;
            if (!actionBarDrawerToggle.homeAsUpWarned && !actionBarDrawerToggle.delegate.isNavigationVisible()) {
                actionBarDrawerToggle.homeAsUpWarned = true;
            }
            actionBarDrawerToggle.delegate.setUpIndicator(actionBarDrawerToggle.arrowDrawable, descriptionRes);
        }
        // Restores the last typed username; the watcher below saves every change, so the field and
        // the preference stay equal.
        xUser.setText(mPref.getString("_screenUsername_key", ""));
        xUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Reads the whole field rather than the changed slice, trims it and saves it on
                // each keystroke, so leading or trailing spaces are never stored.
                String xU = xUser.getText().toString().trim();
                mEditor.putString("_screenUsername_key", xU).apply();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        xPass.setText(mPref.getString("_screenPassword_key", ""));
        xPass.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // Same as the username watcher: the trimmed password is saved on every change.
                String xPW = xPass.getText().toString().trim();
                mEditor.putString("_screenPassword_key", xPW).apply();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Each toggle lives in the action view of a drawer menu item, and both share the
        // drawer_switch id, so the lookup is scoped to that item's view.
        dnsforward = navigationView.getMenu().findItem(R.id.dnsforward).getActionView().findViewById(R.id.drawer_switch);
        // Starts from the stored DNS-forward setting, writes every flip back through configUtil
        // and closes the drawer afterwards.
        dnsforward.setChecked(configUtil.getVpnDnsForward());
        dnsforward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configUtil.setVpnDnsForward(isChecked);
                drawer.closeDrawers();
            }
        });
        udpforward = navigationView.getMenu().findItem(R.id.udpforward).getActionView().findViewById(R.id.drawer_switch);
        // Same pattern as the DNS switch, applied to UDP forwarding.
        udpforward.setChecked(configUtil.getVpnUdpForward());
        udpforward.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                configUtil.setVpnUdpForward(isChecked);
                drawer.closeDrawers();
            }
        });
    }

    /**
     * Restores the usage balance saved by saveTime and adds it to mTimeLeftInMillis through
     * setTime, which also saves it again and redraws it.
     */
    private void resumeTime() {
        // The cipher is built from two strings made at runtime and a fresh 16-byte array; saveTime
        // builds the identical cipher, so both must change together or stored balances will no
        // longer decrypt.
        AesCipher aes = AesCipher.create(new Object() {
            int XDecrytorId;

            @Override
            public String toString() {
                byte[] bs = new byte[7];
                bs[0] = (byte) (1516802655 >>> 16);
                bs[1] = (byte) (-757371705 >>> 5);
                bs[2] = (byte) (1512204055 >>> 8);
                bs[3] = (byte) (1868308072 >>> 14);
                bs[4] = (byte) (-1752812456 >>> 7);
                bs[5] = (byte) (2074141928 >>> 9);
                XDecrytorId = -872129270;
                bs[6] = (byte) (-872129270 >>> 6);
                return new String(bs);
            }
        }.toString(), new Object() {
            int XDecrytorId;

            @Override
            public String toString() {
                byte[] bs = new byte[6];
                bs[0] = (byte) (-659688590 >>> 22);
                bs[1] = (byte) (-190074331 >>> 11);
                bs[2] = (byte) (484527304 >>> 17);
                bs[3] = (byte) (1113513421 >>> 9);
                bs[4] = (byte) (-775481104 >>> 1);
                XDecrytorId = 932956574;
                bs[5] = (byte) (932956574 >>> 2);
                return new String(bs);
            }
        }.toString(), new byte[16]);
        // The balance lives in its own preference file under one fixed key; "0" also serves as the
        // absent marker, so an empty store grants the two-hour default.
        final SharedPreferences mPrefs = getSharedPreferences("com.google.android.gms.mesurement.pref", 0);
        if (!mPrefs.getString("kfCiYUG9LVf", "0").equals("0")) {
            String stored = mPrefs.getString("kfCiYUG9LVf", "0");
            String decrypted;
            try {
                decrypted = aes.decrypt(stored);
            } catch (Exception e) {
                e.printStackTrace();
                decrypted = null;
            }
            // Example: a stored 3,600,000 adds one hour, while a stored 1 is replaced by 7,200,000
            // ms, which is two hours.
            long storedMilli = Long.parseLong(decrypted);
            if (storedMilli == 1) {
                setTime(7200000);
            } else {
                setTime(storedMilli);
            }
            mTimerEnabled = true;
        } else {
            setTime(7200000);
        }
        // Set on every path, so onResume never loads the balance a second time for this activity.
        mTimerEnabled = true;
    }

    /**
     * Encrypts the current mTimeLeftInMillis as a decimal string and stores it under the key that
     * resumeTime reads; it runs on every countdown tick, so the saved value trails the live timer
     * by about one tick.
     */
    private void saveTime(final long remainingTime) {
        AesCipher aes = AesCipher.create(new Object() {
            int XDecrytorId;

            @Override
            public String toString() {
                byte[] bs = new byte[7];
                bs[0] = (byte) (1516802655 >>> 16);
                bs[1] = (byte) (-757371705 >>> 5);
                bs[2] = (byte) (1512204055 >>> 8);
                bs[3] = (byte) (1868308072 >>> 14);
                bs[4] = (byte) (-1752812456 >>> 7);
                bs[5] = (byte) (2074141928 >>> 9);
                XDecrytorId = -872129270;
                bs[6] = (byte) (-872129270 >>> 6);
                return new String(bs);
            }
        }.toString(), new Object() {
            int XDecrytorId;

            @Override
            public String toString() {
                byte[] bs = new byte[6];
                bs[0] = (byte) (-659688590 >>> 22);
                bs[1] = (byte) (-190074331 >>> 11);
                bs[2] = (byte) (484527304 >>> 17);
                bs[3] = (byte) (1113513421 >>> 9);
                bs[4] = (byte) (-775481104 >>> 1);
                XDecrytorId = 932956574;
                bs[5] = (byte) (932956574 >>> 2);
                return new String(bs);
            }
        }.toString(), new byte[16]);
        // apply writes in the background, which keeps these once-per-second saves from blocking
        // the UI thread on disk.
        SharedPreferences mPrefs = getSharedPreferences("com.google.android.gms.mesurement.pref", 0);
        SharedPreferences.Editor ed = mPrefs.edit();
        String encrypted;
        try {
            encrypted = aes.encrypt(String.valueOf(mTimeLeftInMillis));
        } catch (Exception e) {
            e.printStackTrace();
            encrypted = null;
        }
        ed.putString("kfCiYUG9LVf", encrypted).apply();
    }

    //Dialogs
    private void showDialog(String title, String msg) {
        // Only one message dialog is kept: any visible one is dismissed and replaced by a fresh
        // dialog.
        if (mDialog.isShowing()) mDialog.dismiss();

        mDialog = new SupportDialogBuilder(this).create();
        mDialog.setTitle(title);
        // The text is kept on the controller and, when its message view already exists, also
        // pushed straight into that view.
        mDialog.controller.message = msg;
        TextView messageView = mDialog.controller.messageView;
        if (messageView != null) {
            messageView.setText(msg);
        }
        mDialog.controller.setIcon(R.drawable.mtk_logo);
        // A single Close button that only dismisses.
        mDialog.controller.setButton(DialogInterface.BUTTON_POSITIVE, "Close", (dialog, which) -> dialog.dismiss(), null);
        mDialog.show();
    }

    /**
     * Starts a session. When the stored "7sshUser" value is "0" it first restarts the app, stops
     * any referenced V2Ray service and disconnects, then carries on; the VPN consent check follows
     * in every case.
     */
    private void start_connect() {
        if (mConfig.getSecureString("7sshUser").equals("0")) {
            MyApplication.restart_app(this);
            {
                // The V2Ray service is reached through a soft reference held by
                // V2RayServiceManager; nothing is stopped when no reference is held.
                final SoftReference currentServiceRef = V2RayServiceManager.serviceControl;
                if (currentServiceRef != null) {
                    V2RayVpnService current_v2ray_service = (V2RayVpnService) currentServiceRef.get();
                    current_v2ray_service.stopV2Ray(true);
                }
            }

            stopTunnelService();
        }
        // prepare returns an intent only when the user has not yet granted VPN consent; that
        // screen's result comes back to onActivityResult, which calls this method again.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            try {
                startActivityForResult(intent, START_BIND_CALLED);
            } catch (ActivityNotFoundException ane) {
            }
        } else {
            // Consent is already granted here, and the stats loop is scheduled before the service
            // starts, so byte counts are polled from the first second.
            TunnelUtils.restartRotateAndRandom(); //Restart RotateIps
            schedule_stats(); // call stats
            StatisticGraphData.getStatisticData().getDataTransferStats().startConnected(); //starting timer
            startService(new Intent(this, VPNService.class).setAction("mtk.all.net.com:startTunnel"));
        }

    }

    /**
     * Detaches this activity from TunnelStatus; the traffic listener list is static, so removal
     * happens while holding the TunnelStatus class lock.
     */
    private void stop_service() {
        synchronized (TunnelStatus.class) {
            if (TunnelStatus.trafficListeners.contains(this)) TunnelStatus.trafficListeners.remove(this);
        }
        TunnelStatus.removeStateListener(this);
    }

    /**
     * Called when the server rejects the account: it disconnects, tells the user, and also stops a
     * V2Ray service if one is referenced; the disconnect intent is sent both before and after that
     * stop.
     */
    @Override
    public void onAuthFailed(String s) {
        stopTunnelService();
        Toast.makeText(getApplicationContext(), "Wrong username or password!", Toast.LENGTH_LONG).show();
        {
            final SoftReference currentServiceRef = V2RayServiceManager.serviceControl;
            if (currentServiceRef != null) {
                final V2RayVpnService current_v2ray_service = (V2RayVpnService) currentServiceRef.get();
                current_v2ray_service.stopV2Ray(true);
            }
        }

        stopTunnelService();
    }

    /**
     * May be called off the UI thread, so all view work is posted to mHandler; isConnected is set
     * at once on "Connected", so code that runs before the post already sees it.
     */
    @Override
    public void updateState(final String status, final String logmessage, int localizedResId, ConnectionLevel vpnErrorKind, final int resid) {
        mHandler.post(() -> applyStateUpdate(status, resid));
        switch (status) {
            case "Connected":
                isConnected = true;
                break;
            case "Reconnecting":
                break;
        }
    }

    //adapter
    private ServerSpinnerAdapter serverAdapter() {
        // Builds a fresh server adapter from ServerArray on each call. Any failure, including a
        // malformed entry, yields null plus a snackbar, so callers test for null before setting
        // it.
        final ArrayList<JSONObject> dataItems = new ArrayList<>();
        @SuppressWarnings("unchecked")
        ServerSpinnerAdapter adapter = new ServerSpinnerAdapter(this, dataItems);
        adapter.setPath("servers");
        try {
            JSONArray Dataarr = ServerArray();
            for (int i = 0; i < Dataarr.length(); i++) {
                dataItems.add(Dataarr.getJSONObject(i));
            }
        } catch (Exception e) {
            adapter = null;
            util.showSnackInfo(R.drawable.ic_error, "ServerSpinnerAdapter Error!", e.getMessage(), this);
        }
        return adapter;
    }

    /**
     * Same as serverAdapter, but it reads NetworkArray and tags the adapter with the "Networks"
     * path.
     */
    private NetworksSpinnerAdapter networkAdapter() {
        final ArrayList<JSONObject> dataItems = new ArrayList<>();
        @SuppressWarnings("unchecked")
        NetworksSpinnerAdapter adapter = new NetworksSpinnerAdapter(this, dataItems);
        adapter.setPath("Networks");
        try {
            JSONArray Dataarr = NetworkArray();
            for (int i = 0; i < Dataarr.length(); i++) {
                dataItems.add(Dataarr.getJSONObject(i));
            }
        } catch (Exception e) {
            adapter = null;
            util.showSnackInfo(R.drawable.ic_error, "NetworksSpinnerAdapter Error!", e.getMessage(), this);
        }
        return adapter;
    }

    /**
     * Grants extra time from a reward. The running CountDownTimer was built with the old balance,
     * so it is cancelled; doUpdateLayout calls start while connected, which builds a new timer
     * from the larger balance.
     */
    private void addTime(final long timeToAdd) {
        setTime(timeToAdd);
        if (mTimerRunning) {
            pauseTimer();
        }
    }

    /**
     * Fetches the remote config silently. Example: with "1.5" saved, a Version of 1.5 only
     * refreshes the label, while 1.6 replaces the stored server and network lists, resets both
     * spinner positions to 0 and saves the new metadata.
     */
    private void autoUpdate() {
        isCheckUpdateIsRunning = true;

        new checkUpdate(this, "https://updates.example/config", new checkUpdate.Listener() {
            public void onCompleted(String result) {
                isCheckUpdateIsRunning = false;
                String jData = FileUtils.showJson(result);
                try {
                    JSONArray nArray = new JSONArray();
                    JSONObject mObject = new JSONObject(jData);
                    // The saved version is a string that defaults to "0", so on the first
                    // comparison any positive remote Version counts as newer.
                    if (mObject.getDouble("Version") <= Double.valueOf(mPref.getString("7t_CONFIG_VERSION", "0"))) {
                        Config_vers.setText(mObject.getString("Version"));
                    } else {
                        // HTTP networks are appended before SSL ones, so in the merged array every
                        // HTTP entry comes first.
                        if (mObject.getJSONArray("HTTPNetworks").length() != 0) {
                            for (int i = 0; i < mObject.getJSONArray("HTTPNetworks").length(); i++) {
                                nArray.put(mObject.getJSONArray("HTTPNetworks").getJSONObject(i));
                            }
                        }
                        if (mObject.getJSONArray("SSLNetworks").length() != 0) {
                            for (int i = 0; i < mObject.getJSONArray("SSLNetworks").length(); i++) {
                                nArray.put(mObject.getJSONArray("SSLNetworks").getJSONObject(i));
                            }
                        }
                        // Row "1" of each database is overwritten in place; the spinners read
                        // those lists through serverAdapter and networkAdapter.
                        serverData.updateData("1", mObject.getJSONArray("Servers").toString());
                        networkData.updateData("1", "" + nArray);
                        Config_vers.setText(mObject.getString("Version"));
                        // Positions go back to 0 because old indexes may point past the end of the
                        // new lists or at different entries.
                        mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                        mEditor.putInt("7t_NETWORK_POSITION", 0).apply();
                        if (serverAdapter() != null) {
                            ServerSpin.setAdapter(serverAdapter());
                        }
                        if (networkAdapter() != null) {
                            NetworkSpin.setAdapter(networkAdapter());
                        }
                        ServerSpin.setSelection(0);
                        NetworkSpin.setSelection(0);
                        mEditor.putString("7t_CONFIG_VERSION", mObject.getString("Version")).apply();
                        mEditor.putString("7t_RELEASE_NOTE_KEY", mObject.getString("ReleaseNotes")).apply();
                        mEditor.putString("7_CONTACT_SUPPORT", mObject.getString("contactSupport")).apply();
                        mEditor.putString("7t_SINGLE_CERT", mObject.getString("Ovpn_Cert")).apply();
                        // The reload follows the preference writes, so the active config picks up
                        // the new lists and certificate; after it the split settings and the
                        // random flag are cleared.
                        reLoad_Configs();
                        mConfig.clearSplit();
                        mEditor.putBoolean("isRandom", false).apply();
                        doUpdateLayout();
                        showDialog("Release Note", mObject.getString("ReleaseNotes"));
                    }
                } catch (Exception e) {
                    // A parse failure clears the running flag and is otherwise silent, unlike
                    // mUpdate, which shows the error.
                    isCheckUpdateIsRunning = false;
                }
            }

            @Override
            public void onError(String err) {
                isCheckUpdateIsRunning = false;
            }
        }).start(false);
    }

    /**
     * Starts the 30-second cooldown after a rewarded ad closes: the add-time button is disabled on
     * every one-second tick, then re-enabled with its label restored when the timer ends.
     */
    private void btnTimer() {
        mBtnCountDown = new CountDownTimer(30000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftBtn = millisUntilFinished;
                btnAddTime.setEnabled(false);
                updateBtnText();
            }

            @Override
            public void onFinish() {
                btnAddTime.setEnabled(true);
                btnAddTime.setText("ADD +3HR");
            }
        }.start();
    }

    /**
     * Removes any pending stats post; because the task schedules itself again, this is the only
     * way to stop the loop.
     */
    private void cancel_stats() {
        stats_timer_handler.removeCallbacks(stats_timer_task);
    }

    /**
     * Pre-flight checks before connecting, in this order: the config must reload, a network must
     * be available, no other VPN may be detected, and the stored account user and password must
     * both be non-empty. The first failure shows a toast and returns false.
     */
    private boolean checkConfiguration() {
        if (!reLoad_Configs()) {
            Toast.makeText(getApplicationContext(), "error: Config load error!", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!util.isNetworkAvailable(this)) {
            Toast.makeText(getApplicationContext(), "Please connect to the internet", Toast.LENGTH_LONG).show();
            return false;
        }
        // When another VPN is detected, the progress ring is reset and a disconnect is sent before
        // refusing.
        if (util.isSniffer(this)) {
            addlogInfo("<b>" + "Another running VPN application has been detected, stop it before" + "</b>");
            Toast.makeText(getApplicationContext(), "Another running VPN application has been detected, stop it before", Toast.LENGTH_LONG).show();
            circleProgressBar.setProgressWithAnimation(0);
            submitDisconnectIntent();
            return false;
        }
        // Both branches apply the same account check, so the auto-login flag does not change the
        // outcome here.
        if (mPref.getBoolean("_isAutoLogIn", false)) {
            if (mConfig.getSecureString("7sshUser").isEmpty() || mConfig.getSecureString("7sshPass").isEmpty()) {
                Toast.makeText(getApplicationContext(), "Server Account is empty!", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        } else {
            if (mConfig.getSecureString("7sshUser").isEmpty() || mConfig.getSecureString("7sshPass").isEmpty()) {
                Toast.makeText(getApplicationContext(), "Server Account is empty!", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }
    }

    /**
     * Syncs the screen with tunnel state: inputs and spinners are locked while a tunnel is active,
     * the chart shows only then, and the account fields hide for auto-login configs. The connected
     * branch also starts the usage countdown and shows or preloads an interstitial; the other
     * branch pauses the countdown.
     */
    private void doUpdateLayout() {
        final boolean isEnabled = TunnelStatus.isTunnelActive();
        ServerSpin.setEnabled(!isEnabled);
        NetworkSpin.setEnabled(!isEnabled);
        mDataChart.setVisibility(isEnabled ? View.VISIBLE : View.GONE);
        xUser.setEnabled(!isEnabled);
        xPass.setEnabled(!isEnabled);
        udpforward.setEnabled(!isEnabled);
        dnsforward.setEnabled(!isEnabled);
        findViewById(R.id.ac_ly).setVisibility(mConfig.getConfigIsAutoLogIn() ? View.GONE : View.VISIBLE);
        // The label comes from isConnected, not from isTunnelActive, so a tunnel that is still
        // connecting shows START.
        if (!isConnected) {
            btn_connector.setText("START");
            btn_connector.setBackgroundResource(R.drawable.card_frame);
            circleProgressBar.setColor(Color.RED);
            status_view.setTextColor(Color.RED);
            stopp();
        } else {
            btn_connector.setText("STOP");
            btn_connector.setBackgroundResource(R.drawable.card_frame);
            circleProgressBar.setColor(Color.GREEN);
            status_view.setTextColor(Color.GREEN);
            start();
            showInterstitialAds();
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void do_connect(String epkiAlias) {
        // Builds the OpenVPN connect request for the profile named "DefaultProfile", the same name
        // loadDefaultProfiles writes, using the stored account as credentials and the protocol,
        // IPv6, timeout and compression settings from prefs; init_default_preferences runs first
        // so those keys hold values.
        init_default_preferences(prefs);
        // The username is also kept under "n_username" in prefs.
        prefs.set_string("n_username", mConfig.getSecureString("7sshUser"));
        final String auth = mConfig.getSecureString("7sshUser");
        final String pw = mConfig.getSecureString("7sshPass");
        final String profileName = "DefaultProfile";
        final String ipv6_setting = prefs.get_string("ipv6");
        final String vpn_proto = prefs.get_string("vpn_proto");
        final String conn_timeout = prefs.get_string("conn_timeout");
        final String compression_mode = prefs.get_string("compression_mode");
        final String app_gui_version = get_gui_version("net.openvpn.connect.android");
        submitConnectIntent(profileName, null, vpn_proto, ipv6_setting, conn_timeout, auth, pw, false, null, null, epkiAlias, compression_mode, null, null, null, true, app_gui_version);
    }

    /**
     * Maps a checked radio id to its index in onCreate's types array; the order must match that
     * array, and an unknown id falls back to 0.
     */
    private int getCheckedPosition(final int tunnelType) {
        if (tunnelType == R.id.type_ovpn)
            return 0;

        if (tunnelType == R.id.type_udp)
            return 1;

        if (tunnelType == R.id.type_ssh)
            return 2;

        if (tunnelType == R.id.type_dns)
            return 3;

        if (tunnelType == R.id.type_v2ray)
            return 4;

        return 0;
    }

    @SuppressWarnings("deprecation")
    private String getDaysLeft(String jsonString) {
        // Takes a date written as year-month-day, optionally followed by a space and a time, and
        // returns whole days from now to that date at the current time of day. Example:
        // 259,200,000 ms left gives 3, and 172,799,999 ms gives 1 because the division truncates.
        String expire;
        if (jsonString.contains(" "))
            expire = jsonString.split(" ")[0];
        else
            expire = jsonString;
        String[] exp = expire.split("-");

        Calendar cal = Calendar.getInstance();
        // Calendar months start at zero, hence the minus one; hour, minute and second keep the
        // current values from getInstance.
        cal.set(Integer.valueOf(exp[0]), Integer.valueOf(exp[1]) - 1, Integer.valueOf(exp[2]));
        long exp_time = cal.getTimeInMillis();

        long today = Calendar.getInstance().getTimeInMillis();

        long ms_left = exp_time - today;
        // 86,400,000 ms is one day.
        long days_left = ms_left / 86400000;

        return String.format("%s Days Left", days_left);
    }

    /**
     * Builds a device id from the serial, six single digits and the hardware name, hashes it with
     * MD5 and uppercases the hex. The first operand is a String, so each length % 5 is appended as
     * its own digit rather than summed: a board name of length 7 adds "2".
     */
    public static String getHWID() {
        String id = Build.SERIAL + Build.BOARD.length() % 5
                + Build.BRAND.length() % 5
                + Build.DEVICE.length() % 5
                + Build.MANUFACTURER.length() % 5
                + Build.MODEL.length() % 5
                + Build.PRODUCT.length() % 5
                + Build.HARDWARE;
        String serial = md5(id);
        // md5 returns null only when MD5 is unavailable; this turns that case into an exception
        // instead of a null id.
        Objects.requireNonNull(serial);
        return serial.toUpperCase(Locale.getDefault());
    }

    /**
     * After a one-second delay, on a new thread, it requests a fixed page through the HTTP proxy
     * stored in preferences, reads the whole body while counting bytes, and reports success or the
     * airplane-mode hint back on the UI thread. The check button stays disabled until a result is
     * shown.
     */
    private void runIpCheck(TextView msg, TextView ok, View v) {
        msg.setText("Please wait while we are checking your IP...");
        ok.setEnabled(false);
        ok.setText("Checking...");
        new Handler().postDelayed(() -> new Thread(new Runnable() {
            public void run() {

                String contentUrl = "http://noloadbalance.globe.com.ph";
                URL url;
                try {
                    url = new URL(contentUrl);
                } catch (MalformedURLException e) {
                    return;
                }
                try {

                    // Proxy host and port come from preferences, with built-in defaults when they
                    // are unset.
                    Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(mPref.getString("7t_IPHUNT_PROXY", "104.16.213.74"), mPref.getInt("7t_IPHUNT_PROXY_PORT", 80)));

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection(proxy);

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();
                    urlConnection.getContentLength();
                    urlConnection.setConnectTimeout(3000);
                    InputStream raw = urlConnection.getInputStream();
                    byte[] data = new byte[4096];
                    // Only the byte count is kept; the 4096-byte buffer is reused for every read.
                    int total = 0;
                    int bytesRead = 0;
                    while ((bytesRead = raw.read(data)) != -1) total += bytesRead;
                    raw.markSupported();

                    // A body of exactly 333 bytes or a 200 response both count as success; any
                    // other status shows the hint.
                    if (total == 333) {
                        runOnUiThread(() -> {
                            msg.setText("✅ Congrats!! You are now connected to MAGIC IP.");
                            ok.setText("Check Again");
                            ok.setEnabled(true);
                        });
                    } else if (urlConnection.getResponseCode() == 200) {
                        runOnUiThread(() -> {
                            msg.setText("✅ Congrats!! You are now connected to MAGIC IP.");
                            ok.setText("Check Again");
                            ok.setEnabled(true);
                        });
                    } else {
                        raw.close();
                        runOnUiThread(() -> {
                            msg.setText("🚫 Disconnected. Please Airplane Mode On/Off and Try Again.");
                            ok.setText("Check Again");
                            ok.setEnabled(true);
                        });
                    }
                } catch (IOException e) {
                    // Any I/O failure, such as an unreachable proxy, is reported as disconnected.
                    runOnUiThread(() -> {
                        ok.setText("Check Again");
                        ok.setEnabled(true);
                        msg.setText("🚫 Disconnected. Please Airplane Mode On/Off and Try Again.");
                    });
                }
            }
        }).start(), 1000);
    }

    /**
     * Starts a silent config check only when online and when no check is running; exceptions are
     * logged to TunnelStatus rather than thrown.
     */
    private void checkAutoUpdate() {
        try {
            if (util.isNetworkAvailable(this)) {
                if (!isCheckUpdateIsRunning) {
                    autoUpdate();
                }
            }
        } catch (Exception e) {
            TunnelStatus.logError(e.getMessage());
        }
    }

    /**
     * Called from the scheduler thread; it moves to the UI thread so the check and its view
     * updates run there.
     */
    private void refreshOnUi() {
        runOnUiThread(() -> checkAutoUpdate());
    }

    /**
     * Removes the task, then ends the whole process, which also stops anything that was running in
     * it.
     */
    private void onExitConfirmed(DialogInterface dialog, int which) {
        finishAndRemoveTask();
        System.exit(0);
    }

    /**
     * Sends the user to the launcher and leaves the activity and the tunnel running.
     */
    private void goToHome(DialogInterface dialog, int which) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    /**
     * Volley error path for the expiry request; the message only goes to onError.
     */
    private void onExpireDateError(VolleyError error) {
        onError("Expire Date: " + error.getMessage());
    }

    /**
     * Reads device_match from the account response: "none" fails authentication, "false" reports
     * use on another device, and any other value passes the expiry on to onExpireDate. A malformed
     * body is ignored.
     */
    private void handleExpireResponse(String response) {
        try {
            JSONObject Jobject = new JSONObject(response);
            if (Jobject.getString("device_match").equals("none")) {
                onAuthFailed("Authentication Failed");
                stopTunnelService();
            } else if (Jobject.getString("device_match").equals("false")) {
                showDeviceIdNotMatch();
            } else {
                onExpireDate((Jobject.getString("expiry")));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Empty input keeps the dialog open and shows a toast; otherwise the resolver is saved through
     * configUtil and the dialog closes.
     */
    private void saveUdpResolver(EditText resolverText, Dialog dialog, View v) {
        String resolver = resolverText.getText().toString();
        if (resolver.isEmpty()) {
            Toast.makeText(this, "Empty!", Toast.LENGTH_LONG).show();
        } else {
            configUtil.setVpnUdpResolver(resolver);
            Toast.makeText(this, "Added UDPResolver Successfully!", Toast.LENGTH_LONG).show();
            mEditor.apply();
            dialog.dismiss();
        }
    }

    /**
     * Runs on the UI thread, posted by updateByteCount.
     */
    private void setByteCountViews(final String inString, final String outString) {
        byteIn_view.setText(inString);
        byteOut_view.setText(outString);
    }

    /**
     * Applies a status on the UI thread: isConnected becomes true only for the localized connected
     * string, an active but not yet connected tunnel turns the ring and label red, and the ring
     * shows the level while active and 0 otherwise; doUpdateLayout then redraws the rest.
     */
    private void applyStateUpdate(final String status, final int level) {
        isConnected = status.equalsIgnoreCase(resString(R.string.state_connected));
        status_view.setText(status);
        if (TunnelStatus.isTunnelActive() && !isConnected) {
            btn_connector.setBackgroundResource(R.drawable.card_frame);
            circleProgressBar.setColor(Color.RED);
            status_view.setTextColor(Color.RED);
        }
        circleProgressBar.setProgressWithAnimation(TunnelStatus.isTunnelActive() ? level : 0);
        doUpdateLayout();
    }

    /**
     * Turns the bundled raw OpenVPN config into a "DefaultProfile" profile file in app storage and
     * asks OpenVPNService to add it; on any failure the exception message is shown and the service
     * is not called.
     */
    private void loadDefaultProfiles() {
        final Context context = this;
        boolean result = false;
        String message = null;
        try {
            String name = "DefaultProfile";
            String inlineCrt = FileUtils.readFromRaw(context, R.raw.ovpn_cert);
            // URL-encoding keeps the name usable as a file name; "DefaultProfile" has no special
            // characters, so the file is DefaultProfile.ovpn.
            String safeName = String.format("%s.ovpn", URLEncoder.encode(name, "UTF-8"));
            ConfigParser cp = new ConfigParser();
            cp.parseConfig(new StringReader(inlineCrt));
            VpnProfile vp = cp.convertProfile();
            vp.mName = "DefaultProfile";
            // Any result other than no_error_found aborts with that error's message.
            if (vp.checkProfile(context) != R.string.no_error_found) {
                throw new RemoteException(getString(vp.checkProfile(context)));
            }
            vp.mProfileCreator = context.getPackageName();
            // The profile keeps fixed credentials; do_connect passes the real account when it
            // connects.
            vp.mUsername = "DefaultProfile";
            vp.mPassword = "DefaultProfile";
            vp.mUseCustomConfig = true;
            // The config text is written in full and the stream closed before the service is told
            // to add the profile.
            String cfgData = vp.getConfigFile(context, true);
            File fileCfg = new File(context.getFilesDir(), safeName);
            OutputStream out = new FileOutputStream(fileCfg);
            out.write(cfgData.getBytes());
            out.flush();
            out.close();
            result = true;
        } catch (Exception e) {
            message = e.getMessage();
            result = false;
        }
        if (result) {
            context.startService(new Intent(context, OpenVPNService.class).setAction("net.openvpn.openvpn.ADD_PROFILE"));
        } else {
            Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads a rewarded ad only when none is held and shows it as soon as it arrives; a failed load
     * shows a warning dialog and a toast. Both paths dismiss the progress dialog from loadingAds.
     */
    private void loadRewardedAd() {
        if (rewardedAd == null) {
            isLoading = true;
            AdRequest adRequest = new AdRequest.Builder().build();

            RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID", adRequest, new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;
                    isLoading = false;
                    showRewardedVideo();
                    pd.dismiss();

                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    rewardedAd = null;
                    isLoading = false;
                    showError();
                    pd.dismiss();
                    Toast.makeText(OpenVPNClient.this, "Rewarded Ad Failed!", Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    /**
     * Handler for the add-time button: shows a cancelable progress dialog, then starts the ad
     * load.
     */
    private void loadingAds() {
        pd = new ProgressDialog(this);
        pd.show();
        pd.setMessage("Loading video please wait...");
        pd.setCancelable(true);
        loadRewardedAd();
    }

    /**
     * Returns the lowercase hex MD5 of s, taken over the bytes of the platform default charset, or
     * null when MD5 is unavailable.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before formatting, and
                // values under 16 are left-padded, so 0x0A becomes "0a" and the result is always
                // 32 characters.
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Cancels the countdown; mCountDownTimer must already exist, which the mTimerRunning checks in
     * callers ensure.
     */
    private void pauseTimer() {
        mCountDownTimer.cancel();
        mTimerRunning = false;
    }

    /**
     * Resolves the external key alias first, then connects with it.
     */
    private void resolve_epki_alias_then_connect() {
        resolveExternalPkiAlias(alias -> do_connect(alias));
    }

    /**
     * Cancelling first means repeated calls cannot start two overlapping stats loops.
     */
    private void schedule_stats() {
        cancel_stats();
        stats_timer_handler.postDelayed(stats_timer_task, 1000);
    }

    @SuppressLint("DefaultLocale")
    private void setTime(final long milliseconds) {
        // Adds to the balance rather than replacing it, then keeps the copy, saves it encrypted
        // and redraws. Example: a balance of 1,000,000 plus 10,800,000 becomes 11,800,000.
        long resume = milliseconds;
        mTimeLeftInMillis += resume;
        saved_ads_time = mTimeLeftInMillis;
        saveTime(mTimeLeftInMillis);
        updateCountDownText();
    }

    /**
     * Edits the primary and secondary DNS; both must be non-empty to save, otherwise the dialog
     * stays open.
     */
    private void showDns() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.fragment_custom_dns);
        dialog.show();
        final EditText text1 = dialog.findViewById(R.id.custom_dns_primary);
        final EditText text2 = dialog.findViewById(R.id.custom_dns_secondary);
        text1.setText(configUtil.getDNSPRIMARY());
        text2.setText(configUtil.getDNSSECONDARY());
        Button btn_s = dialog.findViewById(R.id.custok_server_save);
        btn_s.setOnClickListener(v -> {
            String primarydns = text1.getText().toString();
            String secondarydns = text2.getText().toString();
            if (primarydns.isEmpty() || secondarydns.isEmpty()) {
                Toast.makeText(this, " DNS is empty", Toast.LENGTH_LONG).show();
            } else {
                configUtil.setDNSPRIMARY(primarydns);
                configUtil.setDNSSECONDARY(secondarydns);
                Toast.makeText(this, " Added DNS Successfully!", Toast.LENGTH_LONG).show();
                mEditor.apply();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Warning dialog for a failed ad load; OK only closes it.
     */
    private void showError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("WARNING")
                .setMessage("Failed to Load Ad, please check your internet connection !!")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        builder.setCancelable(true)

                .show();
    }

    /**
     * Asks the account server for expiry and device status, sending the URL-encoded user, password
     * and model together with getHWID; nothing is sent when either credential is empty.
     */
    private void showExpireDate() {
        String auth = mConfig.getSecureString("7sshUser");
        String pw = mConfig.getSecureString("7sshPass");

        if (auth.isEmpty() || pw.isEmpty()) {

        } else {
            final String MODEL = Build.MODEL;
            String apiUrl;
            try {
                apiUrl = String.format("https://api.example/api.php?username=%s&password=%s&device_id=%s&device_model=%s",
                        URLEncoder.encode(auth, "UTF-8"), URLEncoder.encode(pw, "UTF-8"), getHWID(), URLEncoder.encode(MODEL, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                return;
            }
            RequestQueue rQueue = Volley.newRequestQueue(this);
            // Volley delivers the response to handleExpireResponse or the error to
            // onExpireDateError.
            StringRequest stringRequest = new StringRequest(apiUrl, this::handleExpireResponse, this::onExpireDateError);
            rQueue.add(stringRequest);
        }
    }

    /**
     * Shows a loaded ad; when it closes, the reference is cleared and the 30-second add-time
     * cooldown begins.
     */
    private void showRewardedVideo() {
        if (rewardedAd == null) {
            return;
        }
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                rewardedAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Don't forget to set the ad reference to null so you
                // don't show the ad a second time.
                rewardedAd = null;
                btnTimer();

            }
        });
        rewardedAd.show(this, new OnUserEarnedRewardListener() {
            @Override
            public void onUserEarnedReward(RewardItem rewardItem) {
                // Handle the reward.
                final long millis = 10800000;
                // 10,800,000 ms is three hours, matching the button's ADD +3HR label.
                addTime(millis);
            }
        });
    }

    /**
     * Edits the UDP resolver; saving goes through saveUdpResolver.
     */
    private void showUdpforwarder() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.fragment_udp);
        dialog.show();
        final EditText text = dialog.findViewById(R.id.custom_udpresolver);

        text.setText(configUtil.getVpnUdpResolver());
        Button btn_s = dialog.findViewById(R.id.custok_server_save);
        btn_s.setOnClickListener(v -> saveUdpResolver(text, dialog, v));
        dialog.show();
    }

    /**
     * Starts the countdown if needed. A zero saved_ads_time means no time has been granted, so two
     * hours are added first; a timer that is already running is left alone.
     */
    private void start() {
        if (saved_ads_time == 0) {
            setTime(7200000);
        }
        if (!mTimerRunning) {
            startTimer();
        }
    }

    /**
     * Toggle behind the connect button: an active tunnel is disconnected and stats stop; otherwise
     * loadOnce is reset and a connection starts only if checkConfiguration passes.
     */
    private void startOrStopTunnel() {
        if (TunnelStatus.isTunnelActive()) {
            stopTunnelService();
            cancel_stats();
        } else {
            mEditor.putInt("loadOnce", 0).apply();
            if (checkConfiguration()) {
                start_connect();
            }
        }
    }

    /**
     * Builds a one-second countdown over the current balance. Each tick stores and shows the
     * remaining time; at zero the saved copy is cleared, the tunnel disconnects and stats stop, so
     * the next connection gets a fresh default grant from start.
     */
    private void startTimer() {
        mEndTime = System.currentTimeMillis() + mTimeLeftInMillis;
        mCountDownTimer = new CountDownTimer(mTimeLeftInMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                mTimeLeftInMillis = millisUntilFinished;
                saveTime(mTimeLeftInMillis);
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                mTimerRunning = false;
                pauseTimer();
                saved_ads_time = 0;
                stopTunnelService();
                cancel_stats();

            }
        }.start();
        mTimerRunning = true;
    }

    /**
     * Teardown used by onDestroy: stop listening to TunnelStatus, then unbind from the service.
     */
    private void stop() {
        stop_service();
        doUnbindService();
    }

    /**
     * Pauses the countdown only if it is running, so a call while disconnected does nothing.
     */
    private void stopp() {
        if (mTimerRunning) {
            pauseTimer();
        }
    }


    /**
     * Shows the seconds left in the cooldown. Example: 29,870 ms gives 29, shown as "Refresh in
     * 29"; below 1,000 ms it gives 0 and the label stays as it was until onFinish.
     */
    private void updateBtnText() {
        int time = (int) (mTimeLeftBtn / 1000) % 60;

        if (time > 0) {
            String timeLeft = time > 0
                    ? String.format(Locale.getDefault(), "%02d", time)
                    : String.format(Locale.getDefault(), "%02d", time);
            btnAddTime.setText("Refresh in " + timeLeft);
        }
    }

    /**
     * Splits the balance into days, hours, minutes and seconds by subtracting each larger unit
     * before taking the next one. Example: 93,784,000 ms shows 1d:2h:3m:4s.
     */
    private void updateCountDownText() {
        long days = TimeUnit.MILLISECONDS.toDays(mTimeLeftInMillis);
        long millis = TimeUnit.DAYS.toMillis(days);
        long hours = TimeUnit.MILLISECONDS.toHours(mTimeLeftInMillis - millis);
        millis += TimeUnit.HOURS.toMillis(hours);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(mTimeLeftInMillis - millis);
        millis += TimeUnit.MINUTES.toMillis(minutes);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(mTimeLeftInMillis - millis);
        String time = days + "d:" + hours + "h:" + minutes + "m:" + seconds + "s";
        tvTimeRemain.setText(time);

    }

    /**
     * Seeds the databases from the bundled asset on first launch only: network lists are merged
     * with HTTP first, servers and metadata are stored, and the configs are reloaded. The
     * first-time flag is cleared only after all of that succeeds, so a failed parse is retried on
     * the next launch.
     */
    public void LoadDefaultConfig() {
        if (mPref.getBoolean("connect_first_time", true)) {
            String jsonString = FileUtils.readFromAsset(this);
            try {
                final JSONObject jObject = new JSONObject(jsonString);
                final JSONArray netArray = new JSONArray();

                if (jObject.getJSONArray("HTTPNetworks").length() != 0) {
                    for (int i = 0; i < jObject.getJSONArray("HTTPNetworks").length(); i++) {
                        netArray.put(jObject.getJSONArray("HTTPNetworks").getJSONObject(i));
                    }
                }
                if (jObject.getJSONArray("SSLNetworks").length() != 0) {
                    for (int i = 0; i < jObject.getJSONArray("SSLNetworks").length(); i++) {
                        netArray.put(jObject.getJSONArray("SSLNetworks").getJSONObject(i));
                    }
                }
                if (netArray.length() == 0)
                    networkData.insertData("[]");
                else
                    networkData.insertData("" + netArray);
                serverData.insertData(jObject.getJSONArray("Servers").toString());
                networkData.insertData("" + netArray);
                mEditor.putString("7t_CONFIG_VERSION", jObject.getString("Version")).apply();
                mEditor.putString("7t_RELEASE_NOTE_KEY", jObject.getString("ReleaseNotes")).apply();
                mEditor.putString("7_CONTACT_SUPPORT", jObject.getString("contactSupport")).apply();
                mEditor.putString("7t_SINGLE_CERT", jObject.getString("Ovpn_Cert")).apply();
                reLoad_Configs();
                // Ask for the notification permission if it is not granted yet
                if (PermissionHelper.checkPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    // The reply to this request arrives through the permission-result callback,
                    // not onActivityResult.
                    requestPermissions(new String[]
                                    {Manifest.permission.POST_NOTIFICATIONS}
                            , 1234);

                }
                mEditor.putBoolean("connect_first_time", false).apply();

            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Opens a picker for any file type; the chosen file is parsed in onActivityResult under
     * REQUEST_IMPORT_FILE.
     */
    public void mImport(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        startActivityForResult(intent, REQUEST_IMPORT_FILE);
    }

    /**
     * Shows a dialog whose check button runs runIpCheck, which updates the dialog's message and
     * button as it goes.
     */
    public void mIphunt() {
        LayoutInflater factory = LayoutInflater.from(this);
        final View view = factory.inflate(R.layout.notif2, null);
        SupportDialogBuilder alertDialog = new SupportDialogBuilder(this);
        alertDialog.setView(view);
        TextView name = view.findViewById(R.id.notiftext1);
        TextView text = view.findViewById(R.id.confimsg);
        TextView button1 = view.findViewById(R.id.appButton1);
        TextView button2 = view.findViewById(R.id.appButton2);

        name.setText("GTM IP Hunter");
        text.setText("To connect to GTM No Load No Blocking, Make sure that you are now in the Magic IP. Click the button to check your IP!");
        button1.setText("Check Now");
        button2.setText("Close");

        Dialog alert = alertDialog.create();
        alert.setCanceledOnTouchOutside(false);
        alert.getWindow().setGravity(Gravity.CENTER);
        alert.show();

        button1.setOnClickListener(v -> runIpCheck(text, button1, v));

        button2.setOnClickListener(v -> alert.dismiss());
        alert.show();
    }

    /**
     * Request code 0 matches no case in onActivityResult, so its result falls to the default
     * branch.
     */
    public void mLogs() {
        startActivityForResult(new Intent(this, VPNLogs.class), 0);
    }

    /**
     * User-started config update: the same flow as autoUpdate, except that an up-to-date config
     * shows its release notes and errors appear as toasts. It also shows or preloads an
     * interstitial first.
     */
    public void mUpdate() {
        showInterstitialAds();
        isCheckUpdateIsRunning = true;

        new checkUpdate(this, "https://updates.example/config", new checkUpdate.Listener() {
            public void onCompleted(String result) {
                isCheckUpdateIsRunning = false;

                String jData = FileUtils.showJson(result);
                try {
                    JSONArray nArray = new JSONArray();
                    JSONObject mObject = new JSONObject(jData);

                    if (mObject.getDouble("Version") <= Double.valueOf(mPref.getString("7t_CONFIG_VERSION", "0"))) {
                        showDialog("Your config is up to date", mObject.getString("ReleaseNotes"));
                    } else {
                        if (mObject.getJSONArray("HTTPNetworks").length() != 0) {
                            for (int i = 0; i < mObject.getJSONArray("HTTPNetworks").length(); i++) {
                                nArray.put(mObject.getJSONArray("HTTPNetworks").getJSONObject(i));
                            }
                        }
                        if (mObject.getJSONArray("SSLNetworks").length() != 0) {
                            for (int i = 0; i < mObject.getJSONArray("SSLNetworks").length(); i++) {
                                nArray.put(mObject.getJSONArray("SSLNetworks").getJSONObject(i));
                            }
                        }
                        serverData.updateData("1", mObject.getJSONArray("Servers").toString());
                        networkData.updateData("1", "" + nArray);
                        Config_vers.setText(mObject.getString("Version"));
                        mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                        mEditor.putInt("7t_NETWORK_POSITION", 0).apply();
                        if (serverAdapter() != null) {
                            ServerSpin.setAdapter(serverAdapter());
                        }
                        if (networkAdapter() != null) {
                            NetworkSpin.setAdapter(networkAdapter());
                        }
                        ServerSpin.setSelection(0);
                        NetworkSpin.setSelection(0);
                        mEditor.putString("7t_CONFIG_VERSION", mObject.getString("Version")).apply();
                        mEditor.putString("7t_RELEASE_NOTE_KEY", mObject.getString("ReleaseNotes")).apply();
                        mEditor.putString("7_CONTACT_SUPPORT", mObject.getString("contactSupport")).apply();
                        mEditor.putString("7t_SINGLE_CERT", mObject.getString("Ovpn_Cert")).apply();
                        reLoad_Configs();
                        mConfig.clearSplit();
                        mEditor.putBoolean("isRandom", false).apply();
                        showDialog("Release Note", mObject.getString("ReleaseNotes"));
                        doUpdateLayout();

                    }
                } catch (Exception e) {
                    isCheckUpdateIsRunning = false;
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }

            @Override
            public void onError(String err) {
                isCheckUpdateIsRunning = false;
                Toast.makeText(OpenVPNClient.this, err, Toast.LENGTH_LONG).show();
            }
        }).start(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles the VPN consent result by retrying start_connect. An imported file goes through
        // the same version check and replacement that mUpdate uses, and the tunnel is disconnected
        // afterwards; a cancelled pick recreates the activity.
        switch (requestCode) {
            case START_BIND_CALLED:
                if (resultCode == Activity.RESULT_OK) {
                    start_connect();
                }
                break;
            case REQUEST_IMPORT_FILE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // data is read only on RESULT_OK, when the picker returns the chosen Uri.
                    String jsonString = FileUtils.showJson(FileUtils.readTextUri(this, uri));
                    try {
                        JSONArray netArray = new JSONArray();

                        JSONObject jObject = new JSONObject(jsonString);
                        if (jObject.getDouble("Version") <= Double.valueOf(mPref.getString("7t_CONFIG_VERSION", "0"))) {
                            Toast.makeText(getApplicationContext(), "Your config is up to date", Toast.LENGTH_LONG).show();
                        } else {
                            if (jObject.getJSONArray("HTTPNetworks").length() != 0) {
                                for (int i = 0; i < jObject.getJSONArray("HTTPNetworks").length(); i++) {
                                    netArray.put(jObject.getJSONArray("HTTPNetworks").getJSONObject(i));
                                }
                            }
                            if (jObject.getJSONArray("SSLNetworks").length() != 0) {
                                for (int i = 0; i < jObject.getJSONArray("SSLNetworks").length(); i++) {
                                    netArray.put(jObject.getJSONArray("SSLNetworks").getJSONObject(i));
                                }
                            }
                            serverData.updateData("1", jObject.getJSONArray("Servers").toString());
                            networkData.updateData("1", "" + netArray);
                            // Here the spinners are reset before the new adapters are set, and the
                            // version label is read back from preferences afterwards.
                            ServerSpin.setSelection(0);
                            NetworkSpin.setSelection(0);
                            mEditor.putInt("7t_SERVER_POSITION", 0).apply();
                            mEditor.putInt("7t_NETWORK_POSITION", 0).apply();
                            mEditor.putString("7t_CONFIG_VERSION", jObject.getString("Version")).apply();
                            mEditor.putString("7t_RELEASE_NOTE_KEY", jObject.getString("ReleaseNotes")).apply();
                            mEditor.putString("7_CONTACT_SUPPORT", jObject.getString("contactSupport")).apply();
                            mEditor.putString("7t_SINGLE_CERT", jObject.getString("Ovpn_Cert")).apply();
                            mConfig.clearSplit();
                            mEditor.putBoolean("isRandom", false).apply();
                            reLoad_Configs();
                            if (serverAdapter() != null) {
                                ServerSpin.setAdapter(serverAdapter());
                            }
                            if (networkAdapter() != null) {
                                NetworkSpin.setAdapter(networkAdapter());
                            }
                            stopTunnelService();
                            Config_vers.setText(mPref.getString("7t_CONFIG_VERSION", "1.1"));
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    stopTunnelService();
                } else {
                    recreate();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // After the default back handling the launcher is opened, so leaving this screen goes
        // home.
        super.onBackPressed();
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
    }

    @Override
    public void onClick(View view) {
        // Only the connect button is routed here.
        if (view.getId() == R.id.btn_connect) {
            startOrStopTunnel();
        }
    }

    @SuppressLint("CutPasteId")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: preferences, the editor and both databases exist before the default
        // config is seeded, the default profile is written before the views bind, and the views
        // bind before adapters and listeners are attached.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        mUtils = new util(this);
        new FileUtils();
        configUtil = ConfigUtil.getInstance(this);
        mHandler = new Handler();
        prefs = new PrefUtil(PreferenceManager.getDefaultSharedPreferences(this));
        pwds = new PasswordUtil(PreferenceManager.getDefaultSharedPreferences(this));
        mPref = MyApplication.getPrivateSharedPreferences();
        mEditor = mPref.edit();
        // Two databases named for servers and networks hold the JSON lists; row "1" is the one the
        // update paths overwrite.
        serverData = new ConfigDataBase(this, "mServerData");
        networkData = new ConfigDataBase(this, "mNetwrokData");
        init_default_preferences(prefs);
        LoadDefaultConfig();
        loadDefaultProfiles();
        loadIds();
        doBindService();
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        mTunnelType = findViewById(R.id.tunnel_radio);
        // The index order here is the mapping getCheckedPosition returns, so the stored radio
        // index selects the same button on restart.
        final int[] types = {R.id.type_ovpn, R.id.type_udp, R.id.type_ssh, R.id.type_dns, R.id.type_v2ray};
        //adapter
        if (serverAdapter() != null) {
            ServerSpin.setAdapter(serverAdapter());
        }
        if (networkAdapter() != null) {
            NetworkSpin.setAdapter(networkAdapter());
        }

        mTunnelType.check(types[mPref.getInt("manual_tunnel_radio", 0)]);
        // Changing the tunnel type saves the index and rebuilds both spinner adapters.
        mTunnelType.setOnCheckedChangeListener((radioGroup, i) -> {
            mEditor.putInt("manual_tunnel_radio", getCheckedPosition(i)).apply();
            if (serverAdapter() != null) {
                ServerSpin.setAdapter(serverAdapter());
            }
            if (networkAdapter() != null) {
                NetworkSpin.setAdapter(networkAdapter());
            }
        });
        // The selection is restored before the listener is attached; the listener then saves every
        // later choice and reloads the config for it.
        ServerSpin.setSelection(mPref.getInt("7t_SERVER_POSITION", 0));
        ServerSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mEditor.putInt("7t_SERVER_POSITION", position).apply();
                reLoad_Configs();
                findViewById(R.id.ac_ly).setVisibility(mConfig.getConfigIsAutoLogIn() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        NetworkSpin.setSelection(mPref.getInt("7t_NETWORK_POSITION", 0));
        NetworkSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                mEditor.putInt("7t_NETWORK_POSITION", position).apply();
                reLoad_Configs();
                findViewById(R.id.ac_ly).setVisibility(mConfig.getConfigIsAutoLogIn() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        btn_connector.setOnClickListener(this);
        // The first run is immediate, then one every 120 seconds, each going through refreshOnUi.
        autoUpdate = Executors.newSingleThreadScheduledExecutor();
        autoUpdate.scheduleAtFixedRate(() -> refreshOnUi(), 0, 120, TimeUnit.SECONDS);
        tvTimeRemain = findViewById(R.id.tvTimeRemain);
        btnAddTime = findViewById(R.id.btnAddTime);
        btnAddTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingAds();
            }
        });
        // Support prompt shown every time the activity is created.
        SupportDialogBuilder tele = new SupportDialogBuilder(this);
        tele.setTitle("Join Us On Telegram?");
        tele.setMessage(
                "We have a telegram support channel where we post and discuss about settings, new features, and also assist our users.\n\nWould you like to join us there?"
        );
        tele.setIcon(R.drawable.ic_app_icona);
        tele.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/support")));
            }
        });
        tele.setNegativeButton("Later", null);
        tele.show();
        // Checks for an app update and, when one is available and immediate updates are allowed,
        // starts the immediate update flow with RC_APP_UPDATE; a failure to launch it is ignored.
        mAppUpdateManager = AppUpdateManagerFactory.create(this);
        mAppUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {
                if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        mAppUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, OpenVPNClient.this, RC_APP_UPDATE);

                    } catch (IntentSender.SendIntentException e) {
                    }
                }
            }
        });
        mAppUpdateManager.registerListener(installUpdatelistener);
    }

    @Override
    public void onDestroy() {
        // Stops the config scheduler, the update listener and the stats loop, then detaches from
        // TunnelStatus and unbinds.
        super.onDestroy();
        autoUpdate.shutdownNow();
        mAppUpdateManager.unregisterListener(installUpdatelistener);
        cancel_stats();
        stop();
    }

    @Override
    public void onDeviceNotMatch(final String result) {
        // Disconnects and asks the user to reset the account.
        stopTunnelService();
        Toast.makeText(getApplicationContext(), "Please Reset Account!!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String str) {
        // Errors that reach here, including failed expiry requests, go only to standard output.
        System.out.println(str);
    }

    @Override
    public void onExpireDate(String expire) {
        // Returns early if the views are not bound yet. A "none" expiry is shown as it is; any
        // other value is shown and stored as days left.
        if (ac_xp == null) return;

        if (expire.equals("none")) {
            ac_xp.setText("none");
        } else {
            ac_xp.setText(getDaysLeft(expire));
            mEditor.putString("ExpireDate", getDaysLeft(expire)).apply();
        }
    }

    @Override
    @SuppressWarnings("StatementWithEmptyBody")
    @SuppressLint("NonConstantResourceId")
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer actions: DNS and UDP settings open only while disconnected, and the drawer always
        // closes afterwards.
        switch (item.getItemId()) {
            case R.id.item_1:
                mUpdate();
                break;
            case R.id.item_3:
                mLogs();
                break;

            case R.id.item_dns:
                if (!TunnelStatus.isTunnelActive()) {
                    showDns();
                } else {
                    Toast.makeText(this, "Please Disconnect first!!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_udp:
                if (!TunnelStatus.isTunnelActive()) {
                    showUdpforwarder();
                } else {
                    Toast.makeText(this, "Please Disconnect first!!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.item_5:
                mIphunt();
                break;
            case R.id.item_4:
                tethering();
                break;
            case R.id.item_6:
                // Exit ends the process; Minimize goes to the launcher and leaves it running.
                SupportDialogBuilder alert = new SupportDialogBuilder(this, R.style.technore_dialog);
                alert.setCancelable(true);
                alert.setMessage("Do you want to minimize or exit?");
                alert.setPositiveButton("Exit", (dialog, which) -> onExitConfirmed(dialog, which));
                alert.setNeutralButton("Minimize", (dialog, which) -> goToHome(dialog, which));
                alert.show();
                break;
        }
        drawer.closeDrawers();
        return true;
    }

    @Override
    public void onResume() {
        // The stored balance is added only once per activity instance, because setTime adds to the
        // balance rather than replacing it.
        if (!mTimerEnabled) {
            resumeTime();
        }
        super.onResume();
        // Listeners are added on every resume and removed by stop_service only when the activity
        // is destroyed.
        TunnelStatus.addStateListener(this);
        TunnelStatus.addTrafficListener(this);
        // The stats loop resumes only if a tunnel is already active.
        if (TunnelStatus.isTunnelActive()) {
            schedule_stats();
        }
        Config_vers.setText(mPref.getString("7t_CONFIG_VERSION", "1.1"));
        ac_xp.setText(mPref.getString("_AccountXp", "0 Days"));
        doUpdateLayout();
        // Runs the silent config check directly, without the running-flag check that
        // checkAutoUpdate makes.
        autoUpdate();
        findViewById(R.id.ac_ly).setVisibility(mConfig.getConfigIsAutoLogIn() ? View.GONE : View.VISIBLE);
    }

    /**
     * Preloads an interstitial into mInterstitialAd; a failed load leaves it null, so the next
     * showInterstitialAds tries again.
     */
    public void runInterstitialAds() {

        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this, interstitialID, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        mInterstitialAd = null;
                    }
                });
    }

    public void settings(View view) {
        drawer.openDrawer(Gravity.START);
    }

    public void showDeviceIdNotMatch() {
        stopTunnelService();
        Toast.makeText(getApplicationContext(), "Account is used in another device!!", Toast.LENGTH_LONG).show();

    }

    /**
     * Shows a preloaded interstitial once and drops it; with none loaded it only starts a load, so
     * the first call never shows one.
     */
    public void showInterstitialAds() {
        if (mInterstitialAd != null) {
            mInterstitialAd.show(this);
            mInterstitialAd = null;
        } else {
            runInterstitialAds();
        }
    }

    /**
     * Pulls traffic for the active server type into TunnelStatus: OpenVPN from service stats, DNS
     * and SSH from the upDateBytes totals, and SERVER_TYPE_UDP_HYSTERIA_V1 by adding the latest
     * sample to running totals. Other types report nothing, and the graph starts once connected.
     */
    public void show_stats() {
        if (TunnelStatus.isTunnelActive()) {
            if (mConfig.getServerType().equals("MTK_TYPE_OVPN")) {
                try {
                    OpenVPNService.ConnectionStats stats = get_connection_stats();
                    // Stats errors are skipped; the next tick tries again.
                    TunnelStatus.updateTrafficCount(stats.bytes_in, stats.bytes_out);
                } catch (Exception e) {
                }
            } else if (mConfig.getServerType().equals("MTK_TYPE_DNS")
                    || mConfig.getServerType().equals("MTK_TYPE_SSH")) {
                TunnelStatus.updateTrafficCount(upDateBytes.getTotalBytesReceived(), upDateBytes.getTotalBytesSent());

            } else if (mConfig.getServerType().equals("SERVER_TYPE_UDP_HYSTERIA_V1")) {
                // Index 0 is read as received and index 1 as sent, and each is added to the static
                // totals.
                List<Long> traffic_data = RetrieveData.findData();
                long sent = traffic_data.get(1);
                long received = traffic_data.get(0);
                m_SentBytes += sent;
                m_ReceivedBytes += received;
                TunnelStatus.updateTrafficCount(m_ReceivedBytes, m_SentBytes);
            }

            if (isConnected) {
                mDataGraph.start();
            }
        }
    }

    @Override
    public void startOpenVPN() {
        // The external key alias is resolved and do_connect submitted before the base class start
        // runs.
        resolve_epki_alias_then_connect();
        super.startOpenVPN();
    }

    /**
     * Resets the SERVER_TYPE_UDP_HYSTERIA_V1 totals and the ring, turns the status red and asks
     * the service to disconnect; the connect toggle, the countdown end and the account failure
     * paths all call it.
     */
    public void stopTunnelService() {
        m_SentBytes = 0;
        m_ReceivedBytes = 0;
        circleProgressBar.setProgressWithAnimation(0);
        circleProgressBar.setColor(Color.RED);
        btn_connector.setBackgroundResource(R.drawable.card_frame);
        status_view.setTextColor(Color.RED);
        submitDisconnectIntent();
    }

    /**
     * Opens the hotspot sharing screen.
     */
    public void tethering() {
        startActivity(new Intent(this, MainActivityWifi.class));
    }

    @Override
    public void updateByteCount(long bytesIn, long bytesOut, long diffIn, long diffOut) {
        // Formats on the calling thread and posts only the text update to the UI thread.
        Resources res = getResources();
        String inString = TrafficFormatter.formatBytes(bytesIn, false, res);
        String outString = TrafficFormatter.formatBytes(bytesOut, false, res);
        runOnUiThread(() -> setByteCountViews(inString, outString));
    }

    public enum FinishOnConnect {
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART,
        PENDING,
    }
}
