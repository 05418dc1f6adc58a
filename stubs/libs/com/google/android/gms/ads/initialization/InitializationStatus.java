/*
 * Stand-in for the Google Mobile Ads InitializationStatus (no registry here serves
 * play-services-ads), written from the app's caller (HomeActivity.onCreate), which reads nothing
 * from it: it only names the type passed to onInitializationComplete.
 */
package com.google.android.gms.ads.initialization;

/**
 * Outcome of MobileAds.initialize, passed to OnInitializationCompleteListener.
 */
public class InitializationStatus {
}
