/*
 * Reports a licence activation: the key and background flag, or an error.
 */
package com.velsarel.projectcamera.helper;

public interface LicenceActivationListener {
    void onActivationSuccess(String licenceKey, boolean background);

    void onActivationFailure(String error);
}
