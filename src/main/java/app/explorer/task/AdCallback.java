package app.explorer.task;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * {@link FullScreenContentCallback} companion that clears the cached ad when
 * it is dismissed or fails to show. Instantiated by
 * {@link InterstitialLoadCallback}.
 */
public final class AdCallback extends FullScreenContentCallback {
    public final InterstitialLoadCallback owner;

    public AdCallback(final InterstitialLoadCallback owner) {
        this.owner = owner;
    }

    /**
     * @see FullScreenContentCallback#onAdDismissedFullScreenContent()
     */
    @Override
    public final void onAdDismissedFullScreenContent() {
        // Clearing the cached ad means a shown ad is never reused; a new one has to be loaded.
        owner.app.interstitialAd = null;
    }

    /**
     * @see FullScreenContentCallback#onAdFailedToShowFullScreenContent(AdError)
     */
    @Override
    public final void onAdFailedToShowFullScreenContent(final AdError adError) {
        // A failed show clears it too, so the same ad is not tried again.
        owner.app.interstitialAd = null;
    }
}
