/*
 * Shows a dialog with the app's name as its title, the about text, and an OK button that closes
 * it.
 */
package com.velsarel.projectcamera.dialog;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;

public class AboutDialog {
    public static void show(Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.app_name)
                .content(R.string.about_text)
                .positiveText(android.R.string.ok)
                .show();
    }
}
