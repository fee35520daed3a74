/*
 * Stand-in for Google's User Messaging Platform, which Maven Central does not serve: only the members
 * that the explorer calls. It shows nothing and talks to no server; the consent status is kept in the
 * app's own preferences.
 */
package com.google.android.ump;

public class FormError {
}
