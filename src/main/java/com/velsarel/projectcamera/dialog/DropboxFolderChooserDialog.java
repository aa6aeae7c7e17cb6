/*
 * Lets the user pick a Dropbox folder. Each listing request goes to DropboxBrowsingService with a
 * ResultReceiver, and the reply sets the path, title and folder list shown. Tapping a folder goes
 * down and "..." goes up. The choose button stays hidden until a listing succeeds, then passes the
 * current path, with the builder's files and file name, to the host activity. The Builder is
 * serialised into the fragment's arguments, so its settings survive recreation.
 */
package com.velsarel.projectcamera.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.os.ResultReceiver;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.service.DropboxBrowsingService;
import com.velsarel.projectcamera.util.PreferencesHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The Dropbox twin of FTPFolderChooserDialog: lists folders through DropboxBrowsingService and
 * returns the chosen path to the host activity, which must implement FolderCallback.
 */
public class DropboxFolderChooserDialog extends DialogFragment implements MaterialDialog.ListCallback {

    /**
     * Fragment tag that show() uses to find and dismiss an open chooser.
     */
    private static final String TAG = "[MD_DROPBOX_FOLDER_SELECTOR]";
    /**
     * Set only from the service's reply, never by a tap, so a dropped request leaves it unchanged.
     */
    private String currentPath = "/";
    private ArrayList<String> parentContents;
    private FolderCallback mCallback;
    /**
     * Whether the list begins with the "..." entry; false at the root.
     */
    private boolean canGoUp = false;

    // Receives listings from DropboxBrowsingService on its own thread
    ResultReceiver resultReceiver = new ResultReceiver(null) {
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            // Set here on the receiver's thread before the UI update runs; getContentsArray reads
            // it there.
            parentContents = resultData.getStringArrayList("directories");
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialDialog dialog = (MaterialDialog) getDialog();
                        // The path comes from the reply, so the dialog follows whatever folder the
                        // service actually listed.
                        currentPath = resultData.getString("path");
                        // On failure the service's error is shown and this reply does not reveal
                        // the choose button; the title and items still update from it.
                        if (resultData.getBoolean("connectionFailed")) {
                            Toast.makeText(getActivity(), resultData.getString("connectionError"), Toast.LENGTH_LONG).show();
                        } else if (dialog != null) {
                            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
                        }
                        // getDialog() returns null once the dialog is gone; the reply then changes
                        // only currentPath and any error toast.
                        if (dialog != null) {
                            dialog.setTitle(resultData.getString("title"));
                            dialog.setItems(getContentsArray());
                        }
                    }
                });
            } catch (Exception e) {}
        }
    };

    public interface FolderCallback {
        void onDropboxFolderSelection(String currentFolder, File[] files, String fileName);
    }

    /**
     * Builds the shown list: "..." first when going up is possible, then the folder names; null
     * contents give just the "..." entry or nothing.
     */
    String[] getContentsArray() {
        ArrayList<String> results = new ArrayList<>();
        if (canGoUp) {
            results.add("...");
        }
        if (parentContents != null) {
            results.addAll(parentContents);
        }
        return results.toArray(new String[results.size()]);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder comes back from the arguments, also after the fragment is recreated.
        final Builder builder = (Builder) getArguments().getSerializable("builder");
        parentContents = new ArrayList<>();
        // A single "connecting" entry stands in until the first reply arrives.
        parentContents.add(getString(R.string.connecting));
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.connecting)
                .items(getContentsArray())
                .itemsCallback(this)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The service names the root "", Dropbox's name for it.
                        if (PreferencesHelper.getInstance().preventSaveInRoot() && currentPath.length() <= 1) {
                            Toast.makeText(getActivity(), getString(R.string.deny_root_save), Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            mCallback.onDropboxFolderSelection(currentPath, builder.mFiles, builder.mFileName);
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .autoDismiss(false)
                .positiveText(builder.mChooseButton)
                .negativeText(android.R.string.cancel)
                .build();
        // Hidden so that no folder can be chosen before a listing has loaded.
        dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);
        // After recreation the request is sent even if the service is busy, since the running
        // request answers the old receiver.
        browse(builder.mInitialPath, savedInstanceState != null);
        return dialog;
    }

    @Override
    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence text) {
        String newPath;
        // Kept so the flag can be restored if browse drops the request.
        boolean couldGoUp = canGoUp;
        if (text.equals("...")) {
            // Going up cuts the last segment: "/Photos/Trips" becomes "/Photos", and "/Photos"
            // becomes "", which turns into "/" with going up switched off.
            newPath = currentPath.substring(0, currentPath.lastIndexOf('/'));
            if (newPath.length() == 0) {
                newPath = "/";
                canGoUp = false;
            }
        } else if (text.equals(getString(R.string.dropbox_connection_failed))) {
            // Tapping the connection-failed entry retries the current folder, with "" treated as
            // "/".
            newPath = currentPath.isEmpty() ? "/" : currentPath;
        } else {
            canGoUp = true;
            // From the root, "/" or "", tapping "Photos" gives "/Photos"; from "/Photos", tapping
            // "Trips" gives "/Photos/Trips".
            newPath = currentPath.length() <= 1 ? "/" + text : currentPath + "/" + text;
        }
        if (!browse(newPath, false)) canGoUp = couldGoUp;
    }

    /**
     * One listing at a time, as in the FTP chooser: a request while the service is busy is dropped,
     * unless the dialog is recreated, as the running request's reply goes to the old one. Returns
     * whether the request was sent.
     */
    private boolean browse(String path, boolean recreated) {
        if (!DropboxBrowsingService.isRunning || recreated) {
            Intent intent = new Intent(getActivity(), DropboxBrowsingService.class);
            intent.putExtra(DropboxBrowsingService.PATH, path);
            intent.putExtra(DropboxBrowsingService.REQUEST_RECEIVER_EXTRA, resultReceiver);
            getActivity().startService(intent);
            return true;
        }
        Toast.makeText(getActivity(), getString(R.string.ftp_background_service_running), Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement FolderCallback, or this cast throws when the dialog attaches.
        mCallback = (FolderCallback) activity;
    }

    public static class Builder implements Serializable {

        /**
         * Transient, so the activity is left out when the builder is serialised; after a restore
         * it is null, and only show() uses it.
         */
        protected final transient AppCompatActivity mContext;
        @StringRes
        protected int mChooseButton = R.string.md_choose_label;
        protected String mInitialPath = "/";
        protected File[] mFiles;
        protected String mFileName;

        /**
         * The type bound makes the compiler require an activity that also implements
         * FolderCallback.
         */
        public <ActivityType extends AppCompatActivity & FolderCallback> Builder(@NonNull ActivityType context) {
            mContext = context;
        }

        public Builder chooseButton(@StringRes int text) {
            mChooseButton = text;
            return this;
        }

        public Builder initialPath(String path) {
            // A null path falls back to the root "/".
            mInitialPath = path == null ? "/" : path;
            return this;
        }

        public Builder files(File[] files) {
            mFiles = files;
            return this;
        }

        public Builder filename(String fileName) {
            mFileName = fileName;
            return this;
        }

        /**
         * Replaces any chooser already shown, so at most one exists.
         */
        public DropboxFolderChooserDialog show() {
            DropboxFolderChooserDialog dialog = new DropboxFolderChooserDialog();
            Bundle args = new Bundle();
            args.putSerializable("builder", this);
            dialog.setArguments(args);
            Fragment frag = mContext.getSupportFragmentManager().findFragmentByTag(TAG);
            if (frag != null) {
                ((DialogFragment) frag).dismiss();
            }
            dialog.show(mContext.getSupportFragmentManager(), TAG);
            return dialog;
        }
    }
}
