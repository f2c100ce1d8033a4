// Stand-in for Google Mobile Ads (an ad service, not rebuilt here): no ad network is reached.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A banner that never loads, so it stays empty. */
public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The real loadAd requests a banner; here the request is ignored and nothing is shown.
     */
    public void loadAd(AdRequest request) {
    }
}
