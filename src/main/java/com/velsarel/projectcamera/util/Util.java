package com.velsarel.projectcamera.util;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;

public class Util {
    private static final int RC_PLAY_SERVICES = 9000;

    /**
     * True when Play services can be used; otherwise, with resolve, shows Google's dialog to fix
     * it.
     */
    public static boolean checkPlayServicesResolve(Activity activity, boolean resolve) {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable(activity);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        }
        if (resolve && availability.isUserResolvableError(result)) {
            availability.getErrorDialog(activity, result, RC_PLAY_SERVICES).show();
        }
        return false;
    }

    /**
     * Tells the media store that the file was added, changed or deleted.
     */
    public static void mediaScannerScanFile(File file, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
