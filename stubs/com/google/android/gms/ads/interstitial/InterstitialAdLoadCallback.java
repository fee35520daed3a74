/*
 * Stand-in for Google Mobile Ads, which Maven Central does not serve: only the members that the
 * explorer calls. It loads no ad and talks to no server.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
