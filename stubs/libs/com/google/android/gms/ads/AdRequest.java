/*
 * Stand-in for the Google Mobile Ads AdRequest (no registry here serves play-services-ads), written
 * from the app's callers (LoginActivity, RequestFragment, CreateRequestFragment): only the members
 * they use.
 */
package com.google.android.gms.ads;

/**
 * A request for an ad, handed to AdView.loadAd. The app builds it with no options.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
