/*
 * A DialogFragment holding a dialog with the changelog title, its text and an OK button; create()
 * returns a new one for the caller to show.
 */
package com.velsarel.projectcamera.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;

/**
 * What changed in this version, shown once after an update.
 */
public class ChangelogDialog extends DialogFragment {
    public static ChangelogDialog create() {
        return new ChangelogDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calls build() rather than show(), since the fragment shows the dialog returned from
        // onCreateDialog.
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.changelog)
                .content(R.string.changelog_text)
                .positiveText(android.R.string.ok)
                .build();
    }
}
