/*
 * Stand-in for Google's User Messaging Platform, which Maven Central does not serve: only the members
 * that the explorer calls. It shows nothing and talks to no server; the consent status is kept in the
 * app's own preferences.
 */
package com.google.android.ump;

import android.app.Activity;

/** A stand-in form: showing it records consent as obtained and reports it dismissed. */
public final class ConsentForm {
    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }

    private final ConsentInformation information;

    ConsentForm(ConsentInformation information) {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener) {
        information.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
        listener.onConsentFormDismissed(null);
    }
}
