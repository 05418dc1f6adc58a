/*
 * Stand-in for the Google Mobile Ads AdView (no registry here serves play-services-ads), written from
 * the app's callers (LoginActivity, RequestFragment, CreateRequestFragment and their layouts): only
 * the members they use. There is no ad service here, so the view stays a plain empty area.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Ad banner area, inflated from the layouts. loadAd fetches nothing: no ad service is reached.
 */
public class AdView extends FrameLayout {

    private static final String TAG = AdView.class.getName();

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "loadAd: no ad service in this build, the ad area stays empty");
    }
}
