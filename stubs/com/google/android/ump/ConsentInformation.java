/*
 * Stand-in for Google's User Messaging Platform, which Maven Central does not serve: only the members
 * that the explorer calls. It shows nothing and talks to no server; the consent status is kept in the
 * app's own preferences.
 */
package com.google.android.ump;

import android.content.SharedPreferences;

public final class ConsentInformation {
    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;
    }

    private final SharedPreferences preferences;

    ConsentInformation(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public int getConsentStatus() {
        return preferences.getInt("consentStatus", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences.edit().putInt("consentStatus", status).commit();
    }
}
