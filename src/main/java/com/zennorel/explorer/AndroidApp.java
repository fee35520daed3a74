package com.zennorel.explorer;

import android.app.Application;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;

/**
 * The application: holds the consent form, the consent information and the loaded interstitial.
 */
public class AndroidApp extends Application {
	public ConsentForm consentForm;
	public ConsentInformation consentInformation;
	public InterstitialAd interstitialAd;

	/**
	 * The first document tree that the app holds a persisted permission for, or null.
	 */
	public Uri getPersistedUri() {
		for (UriPermission permission : getContentResolver().getPersistedUriPermissions()) {
			if (DocumentsContract.isTreeUri(permission.getUri())) {
				return permission.getUri();
			}
		}
		return null;
	}
}
