package app.explorer.task;

import android.util.Log;

import com.zennorel.explorer.AndroidApp;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * {@link InterstitialAdLoadCallback} companion that stores the loaded
 * interstitial on the {@link AndroidApp} and attaches an {@link AdCallback}
 * for show/dismiss bookkeeping.
 */
public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final AndroidApp app;

    public InterstitialLoadCallback(final AndroidApp app) {
        this.app = app;
    }

    /**
     * @see InterstitialAdLoadCallback#onAdFailedToLoad(LoadAdError)
     */
    @Override
    public final void onAdFailedToLoad(final LoadAdError adError) {
        Log.i("foo", adError.toString());
        // A failed load drops any earlier ad, so the app never keeps a stale one.
        app.interstitialAd = null;
    }

    /**
     * @see InterstitialAdLoadCallback#onAdLoaded(InterstitialAd)
     */
    @Override
    public final void onAdLoaded(final InterstitialAd interstitialAd) {
        // Stored before the callback is attached; the callback reaches the app through this
        // listener to clear the ad later.
        app.interstitialAd = interstitialAd;
        Log.i("foo", "onAdLoaded");
        app.interstitialAd.setFullScreenContentCallback(new AdCallback( this));
    }
}
