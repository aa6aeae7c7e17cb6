package com.velsarel.projectcamera.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Network {
    /**
     * True when a network is connected, and with wifiOnly, when that network is Wi-Fi.
     */
    public static boolean isConnected(Context context, boolean wifiOnly) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && (!wifiOnly || info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean allowUpload(Context context, boolean wifiOnly) {
        return isConnected(context, wifiOnly);
    }
}
