// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad network is reached.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

/** Loads fail, unless a test's own call handed over the next ad: that one shows and rewards. */
public class RewardedAd {
    private static RewardedAd next;
    private FullScreenContentCallback callback;

    /** For tests only: the next load hands over this ad instead of failing. */
    public static void setNextAdForTest(RewardedAd ad) {
        next = ad;
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardedAdLoadCallback loadCallback) {
        RewardedAd ad = next;
        next = null;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (ad != null) {
                loadCallback.onAdLoaded(ad);
            } else {
                loadCallback.onAdFailedToLoad(LoadAdError.noNetwork());
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        // Runs showed, reward and dismissed at once, in that order, with nothing on screen; the
        // library calls them as the user watches.
        callback.onAdShowedFullScreenContent();
        listener.onUserEarnedReward(new RewardItem());
        callback.onAdDismissedFullScreenContent();
    }
}
