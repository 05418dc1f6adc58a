/*
 * Stand-in for the Google Mobile Ads MobileAds entry point (no registry here serves
 * play-services-ads), written from the app's caller (HomeActivity.onCreate): only the members it uses.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Starts the ad service. With no ad service here there is nothing to start, so the listener is told
 * at once that initialization is complete.
 */
public class MobileAds {

    /**
     * Synchronous here; the real SDK calls back asynchronously.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
