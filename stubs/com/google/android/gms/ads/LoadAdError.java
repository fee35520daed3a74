/*
 * Stand-in for Google Mobile Ads, which Maven Central does not serve: only the members that the
 * explorer calls. It loads no ad and talks to no server.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(String message) {
        super(message);
    }
}
