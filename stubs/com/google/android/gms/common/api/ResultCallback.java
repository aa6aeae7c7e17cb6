/*
 * Stand-in for Google Play services, which no registry here serves for this support-library app
 * and which is a program on the phone with Google sign-in: the members that the app calls,
 * answering as an installed Play services with no Google account signed in would.
 */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
