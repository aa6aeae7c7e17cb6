/*
 * Reacts to the broadcast this receiver is registered for. When the hardware camera button
 * preference is on, it stops the broadcast and opens MainActivity asking it to take a photo;
 * otherwise it does nothing.
 */
package com.velsarel.projectcamera.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.ui.MainActivity;

import timber.log.Timber;

public class CameraButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // The default comes from a boolean resource and applies until the user changes the
        // setting.
        Boolean overrideCamera = sharedPref.getBoolean("use_hardware_camera_button", ctx.getResources().getBoolean(R.bool.pref_default_override_hardware_camera_button));

        Timber.d("onReceive()");

        if (overrideCamera)
        {
            // For an ordered broadcast, this keeps lower-priority receivers from also acting on
            // it.
            abortBroadcast();

            try
            {
                Intent newIntent = new Intent(ctx, MainActivity.class);
                // NEW_TASK is needed because a receiver's context is not an activity. SINGLE_TOP
                // reuses an instance already on top instead of stacking another.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                newIntent.putExtra("takephoto", true);
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so
                // the fresh extras are delivered. Any failure to send is ignored.
                PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, newIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                pendingIntent.send();
            }
            catch (Exception e) {}
        }
    }

}
