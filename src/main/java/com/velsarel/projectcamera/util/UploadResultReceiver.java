/*
 * Forwards results sent to this ResultReceiver to a Receiver callback, on the given Handler's
 * thread when one is supplied.
 */
package com.velsarel.projectcamera.util;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.os.ResultReceiver;

/**
 * Hands an upload's result to the screen that asked for it.
 */
public class UploadResultReceiver extends ResultReceiver {
    private final Receiver receiver;

    public UploadResultReceiver(Handler handler, Receiver receiver) {
        super(handler);
        this.receiver = receiver;
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Only delegates; a null receiver makes delivery throw.
        receiver.onReceiveResult(resultCode, resultData);
    }
}
