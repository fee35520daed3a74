package app.explorer.task;

import android.app.Activity;

import com.zennorel.explorer.AndroidApp;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * UMP consent-form load-success listener. Stores the form, refreshes the
 * {@link com.google.android.ump.ConsentInformation} and, when the consent
 * status is unknown or required (or {@code forceShow} is set), immediately
 * shows the form. The dismiss callback re-loads the consent form.
 */
public final class ConsentLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
    public final AndroidApp app;
    public final boolean forceShow;
    public final Activity owner;

    public ConsentLoadListener(final Activity owner, final AndroidApp app, final boolean forceShow) {
        this.app = app;
        this.forceShow = forceShow;
        this.owner = owner;
    }

    /**
     * @see UserMessagingPlatform.OnConsentFormLoadSuccessListener#onConsentFormLoadSuccess(ConsentForm)
     */
    @Override
    public final void onConsentFormLoadSuccess(final ConsentForm consentForm) {
        // Stored even when it is not shown, so the form stays available on the app.
        app.consentForm = consentForm;
        app.consentInformation = UserMessagingPlatform.getConsentInformation(app);

        // Shown only while consent is unknown or required, unless the caller forces it.
        if (app.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN ||
                app.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED ||
                forceShow) {
            consentForm.show(owner, new ConsentForm.OnConsentFormDismissedListener() {

                @Override
                public final void onConsentFormDismissed(final FormError formError) {
                    // Each dismissal loads a fresh form with forceShow false, so it reappears only
                    // while the status still calls for consent. The application is the context of
                    // that load.
                    UserMessagingPlatform.loadConsentForm( app, new ConsentLoadListener(owner, app, false), new ConsentFailureListener());
                }
            });
        }
    }
}
