/*
 * Stand-in for the Google Mobile Ads OnInitializationCompleteListener (no registry here serves
 * play-services-ads), written from the app's caller (HomeActivity.onCreate): only the member it
 * implements.
 */
package com.google.android.gms.ads.initialization;

/**
 * Told by MobileAds.initialize when the ad service has started.
 */
public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus initializationStatus);
}
