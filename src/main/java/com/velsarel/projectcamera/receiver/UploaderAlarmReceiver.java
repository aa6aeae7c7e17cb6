package com.velsarel.projectcamera.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velsarel.projectcamera.service.UploadJobIntentService;

/**
 * Runs the upload service each time the background uploader's alarm goes off.
 */
public class UploaderAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UploadJobIntentService.enqueueWork(context, new Intent(context, UploadJobIntentService.class));
    }
}
