/*
 * Failure callback for loading the consent form; it only writes a fixed message to the error log.
 */
package app.explorer.task;

import android.util.Log;

import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * UMP consent-form load-failure listener. Logs the error.
 */
public final class ConsentFailureListener implements
        UserMessagingPlatform.OnConsentFormLoadFailureListener {
    /**
     * @see UserMessagingPlatform.OnConsentFormLoadFailureListener#onConsentFormLoadFailure(com.google.android.ump.FormError)
     */
    @Override
    public final void onConsentFormLoadFailure(final FormError formError) {
        // The FormError argument is not used, so its details do not reach the log.
        Log.e("foo", "Error loading Consent form");
    }
}
