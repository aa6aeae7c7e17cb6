/*
 * Asks the user for a licence key. On OK, the key and the device's ANDROID_ID go to
 * RemoteCommunication.activateLicence. On success the licence is stored through PreferencesHelper,
 * the host is told through LicenseDialogListener, and the dialog closes. On failure a toast shows
 * the error and the dialog stays open so the key can be corrected. The neutral button opens the
 * purchase web page.
 */
package com.velsarel.projectcamera.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.helper.LicenceActivationListener;
import com.velsarel.projectcamera.util.PreferencesHelper;
import com.velsarel.projectcamera.util.RemoteCommunication;

import timber.log.Timber;

public class LicenceDialog extends DialogFragment {

    private LicenseDialogListener mListener;
    /**
     * Handed back to the host unchanged in onLicenseDialogFinish. It is null unless the caller
     * sets it before activation succeeds.
     */
    public PreferenceScreen mScreen;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Build the dialog and set up the button click handlers
        return new MaterialDialog.Builder(getActivity())
                .title(R.string.dialog_licence)
                .content(R.string.licence_key_helper)
                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                .alwaysCallInputCallback()
                .autoDismiss(false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .neutralText(R.string.buy_licence)
                .canceledOnTouchOutside(false)
                .input("", "", new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(@NonNull MaterialDialog materialDialog, CharSequence charSequence) {
                        // Because the input callback runs on every change, OK is enabled only
                        // while the box holds text.
                        if(charSequence.length() == 0) {
                            materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        } else {
                            materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                        }
                    }
                })
                .onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                String enteredText = dialog.getInputEditText().getText().toString();
                // Sent along with the key and also passed to the host on success.
                final String androidID = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);

                LicenceActivationListener licenceActivationListener = new LicenceActivationListener() {
                    @Override
                    public void onActivationSuccess(String licenceKey, boolean aBoolean) {
                        // The licence is stored before the host is notified, so the host already
                        // sees it as active.
                        PreferencesHelper.getInstance().activateLicence(getActivity(), licenceKey);
                        mListener.onLicenseDialogFinish(mScreen, androidID);
                        dismiss();
                    }
                    @Override
                    public void onActivationFailure(String error) {
                        // The reply can arrive after the dialog has been detached; in that case no
                        // toast is shown.
                        if(getActivity() != null) {
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                // Don't call validation when no text is in the box
                if(!enteredText.contentEquals("")) {
                    RemoteCommunication.activateLicence(licenceActivationListener, enteredText, androidID, false);
                }
            }
        }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // dismiss() runs inside the try and again after it, so the dialog closes even when
                // no activity can open the link; that exception is only logged.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_buy)));
                    startActivity(intent);
                    dismiss();
                } catch (Exception e) {
                    Timber.d(e);
                }
                dismiss();
            }
        })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dismiss();
                    }
        }).build();
    }

    /**
     * Fails immediately with a ClassCastException naming the activity if the host does not
     * implement LicenseDialogListener.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the LicenceDialogListener so we can send events to the host
            mListener = (LicenseDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement LicenceDialogListener");
        }
    }

    public interface LicenseDialogListener {
        /**
         * Receives the screen stored in mScreen and the device's ANDROID_ID once activation has
         * succeeded and been saved.
         */
        void onLicenseDialogFinish(PreferenceScreen screen, String androidID);
    }
}
