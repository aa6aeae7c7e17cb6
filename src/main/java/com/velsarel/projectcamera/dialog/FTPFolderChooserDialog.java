/*
 * Lets the user browse an FTP server and pick a remote folder. Each listing request starts
 * FTPBrowsingService with a path and this dialog's ResultReceiver. The receiver's reply replaces
 * the shown entries, the title and the current path. Tapping an entry works out a new path and
 * asks the service again. The positive button stays hidden until a listing succeeds; it then
 * passes the current path, together with the Builder's files and file name, to the host's
 * FolderCallback. Settings reach the fragment only as a Builder serialized into its arguments, so
 * instances must come from Builder.build() or Builder.show().
 */
package com.velsarel.projectcamera.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.velsarel.projectcamera.service.FTPBrowsingService;
import com.velsarel.projectcamera.util.PreferencesHelper;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class FTPFolderChooserDialog extends DialogFragment implements MaterialDialog.ListCallback {

    /**
     * Changes only when a reply arrives, never on tap, so a dropped request leaves it pointing at
     * the listing still on screen.
     */
    private String currentPath = "/";
    /**
     * Holds the entry names from the last reply, without the "..." row, which getContentsArray
     * adds on its own.
     */
    private ArrayList<String> parentContents;
    private FolderCallback mCallback;
    /**
     * Decides whether a "..." row is prepended. It becomes true on entering a child folder and
     * false only on climbing back to "/".
     */
    private boolean canGoUp = false;
    private PreferencesHelper preferencesHelper;

    // Receives directory listings back from FTPBrowsingService
    ResultReceiver resultReceiver = new ResultReceiver(null){
        // The receiver was built with a null handler, so this runs on whichever thread delivers
        // the result. For that reason the dialog updates are posted to the UI thread. If the path
        // or title key is missing from the reply, the preferences' default path is used instead.
        @Override
        protected void onReceiveResult(int resultCode, final Bundle resultData) {
            final ArrayList<String> directories = resultData.getStringArrayList("directories");
            final String path = resultData.getString("path", preferencesHelper.getDefaultPath());
            final String title = resultData.getString("title", preferencesHelper.getDefaultPath());
            // getBoolean returns false when the key is absent, so a reply without the flag counts
            // as a success.
            final Boolean connectionFailed = resultData.getBoolean("connectionFailed");
            final String connectionError = resultData.getString("connectionError");
            parentContents = directories;
            // If the fragment is detached, getActivity() is null and the exception is swallowed,
            // so a late reply is simply dropped.
            try {
                getActivity().runOnUiThread ( new Runnable() {
                    @Override
                    public void run () {
                        MaterialDialog dialog = (MaterialDialog) getDialog();
                        currentPath = path;
                        // On failure the toast shows the error with line breaks removed and the
                        // positive button stays hidden, but the list is still replaced with the
                        // reply's entries.
                        if(connectionFailed) {
                            Toast.makeText(getActivity(), connectionError.replace("\n","").replace("\r",""), Toast.LENGTH_LONG).show();
                        } else if(dialog != null){
                            dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.VISIBLE);
                        }
                        if(title != null && dialog != null) dialog.setTitle(title);
                        if(dialog != null) dialog.setItems(getContentsArray());
                    }
                } );
            } catch ( Exception e ) {}
        }
    };

    public interface FolderCallback {
        void onFolderSelection(String currentFolder, File[] files, String fileName);
    }

    /**
     * Example: with canGoUp true and entries ["a","b"], the result is ["...","a","b"]. A null list
     * gives an empty array.
     */
    String[] getContentsArray() {
        if(parentContents == null) return new String[]{};
         String[] results = new String[parentContents.size() + (canGoUp ? 1 : 0)];
        if (canGoUp) {
            results[0] = "...";
        }
        int index = 0;
        for (String fileName : parentContents) {
            results[canGoUp ? index + 1 : index] = fileName;
            index++;
        }
        return results;
    }

    /**
     * Throws unless the fragment came from the Builder. It shows a single "connecting" placeholder
     * until the first reply arrives. The first request lists the preferences' default path, not
     * the Builder's initial path. autoDismiss(false) means each button must dismiss the dialog
     * itself, which lets the root-save refusal keep it open.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        preferencesHelper = PreferencesHelper.getInstance();
        currentPath = preferencesHelper.getDefaultPath();
        if (getArguments() == null || !getArguments().containsKey("builder"))
            throw new IllegalStateException("You must create a FTPFolderChooserDialog using the Builder.");
        if (!getArguments().containsKey("current_path"))
            getArguments().putString("current_path", getBuilder().mInitialPath);
        final File[] files = getBuilder().mFiles;
        final String fileName = getBuilder().mFileName;
        parentContents = new ArrayList<>();
        parentContents.add(getString(R.string.connecting_to_ftp_server));
        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.connecting)
                .items(getContentsArray())
                .itemsCallback(this)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // When the preference forbids saving at the server root and the user is at
                        // "/", the dialog stays open with a toast.
                        if(PreferencesHelper.getInstance().preventSaveInRoot() && currentPath.contentEquals("/")) {
                            Toast.makeText(getActivity(), getString(R.string.deny_root_save), Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();
                            mCallback.onFolderSelection(currentPath, files, fileName);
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
                .positiveText(getBuilder().mChooseButton)
                .negativeText(getBuilder().mCancelButton)
                .build();
        // Hidden until onReceiveResult gets a successful listing and makes it visible.
        dialog.getActionButton(DialogAction.POSITIVE).setVisibility(View.GONE);

        // Only one browse request runs at a time. While the service is busy, the request is
        // dropped and a toast is shown, unless this dialog is recreated: the running request's
        // reply goes to the old one, so this one queues its own.
        if (!FTPBrowsingService.isRunning || savedInstanceState != null) {
            Intent intent = new Intent(getActivity(), FTPBrowsingService.class);
            intent.putExtra(FTPBrowsingService.PATH, preferencesHelper.getDefaultPath());
            intent.putExtra(FTPBrowsingService.REQUEST_RECEIVER_EXTRA, resultReceiver);
            getActivity().startService(intent);
        } else {
            Toast.makeText(getActivity(), getString(R.string.ftp_background_service_running), Toast.LENGTH_SHORT).show();
        }

        return dialog;
    }

    @Override
    public void onSelection(MaterialDialog materialDialog, View view, int position, CharSequence text) {
        // Worked paths: "..." from "/a/b" cuts at the last slash and gives "/a", with canGoUp
        // still true. "..." from "/a" gives an empty string, which becomes "/" with canGoUp false.
        // A child "x" gives "/x" under "/" and "/a/x" under "/a".
        Intent intent = new Intent(getActivity(), FTPBrowsingService.class);
        String newPath;
        // Saved so that canGoUp can be restored if the service is busy and the request is dropped.
        boolean couldGoUp = canGoUp;
        if (text.equals("...")) {
            int lastSlash = currentPath.lastIndexOf('/');
            newPath = currentPath.substring(0, lastSlash);
            if (newPath.length() == 0) {
                newPath = "/";
                canGoUp = false;
            }
        } else if (text.equals(getString(R.string.ftp_connection_failed))) {
            newPath = preferencesHelper.getDefaultPath();
        } else {
            canGoUp = true;
            if(currentPath.equals("/")) {
                newPath = currentPath + text;
            } else {
                newPath = currentPath + "/" + text;
            }
        }

        // Only one browse runs at a time. When busy, the tap only restores canGoUp and shows a
        // toast; currentPath was never touched.
        if(!FTPBrowsingService.isRunning) {
            intent.putExtra(FTPBrowsingService.PATH, newPath);
            intent.putExtra(FTPBrowsingService.REQUEST_RECEIVER_EXTRA, resultReceiver);
            getActivity().startService(intent);
        } else {
            canGoUp = couldGoUp;
            Toast.makeText(getActivity(), getString(R.string.ftp_background_service_running), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Throws ClassCastException if the host activity does not implement FolderCallback. The
     * Builder's generic bound enforces this at compile time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (FolderCallback) activity;
    }

    /**
     * Any fragment already shown under this tag is dismissed and removed first, so at most one
     * chooser is open.
     */
    public void show(AppCompatActivity context) {
        Fragment frag = context.getSupportFragmentManager().findFragmentByTag(TAG);
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
            context.getSupportFragmentManager().beginTransaction().remove(frag).commit();
        }
        show(context.getSupportFragmentManager(), TAG);
    }

    private static final String TAG = "[MD_FOLDER_SELECTOR]";

    @NonNull
    private Builder getBuilder() {
        return (Builder) getArguments().getSerializable("builder");
    }

    /**
     * Stored as a whole under the "builder" argument. Because the activity field is transient,
     * only the resource IDs, strings and files travel through the Bundle.
     */
    public static class Builder implements Serializable {

        @NonNull
        protected final transient AppCompatActivity mContext;
        @StringRes
        protected int mChooseButton;
        @StringRes
        protected int mCancelButton;
        protected String mInitialPath;
        protected File[] mFiles;
        protected String mFileName;

        /**
         * The type bound requires the activity to be both an AppCompatActivity and a
         * FolderCallback.
         */
        public <ActivityType extends AppCompatActivity & FolderCallback> Builder(
                @NonNull ActivityType context) {
            mContext = context;
            mChooseButton = R.string.md_choose_label;
            mCancelButton = android.R.string.cancel;
            mInitialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        @NonNull
        public Builder chooseButton(@StringRes int text) {
            mChooseButton = text;
            return this;
        }

        @NonNull
        public Builder cancelButton(@StringRes int text) {
            mCancelButton = text;
            return this;
        }

        @NonNull
        public Builder initialPath(@Nullable String path) {
            // A null path becomes the file separator.
            mInitialPath = path == null ? File.separator : path;
            return this;
        }

        @NonNull
        public Builder files(@Nullable File[] files){
            mFiles = files;
            return this;
        }

        @NonNull
        public Builder filename(@Nullable String fileName){
            mFileName = fileName;
            return this;
        }

        @NonNull
        public FTPFolderChooserDialog build() {
            FTPFolderChooserDialog dialog = new FTPFolderChooserDialog();
            Bundle args = new Bundle();
            args.putSerializable("builder", this);
            dialog.setArguments(args);
            return dialog;
        }

        @NonNull
        public FTPFolderChooserDialog show() {
            FTPFolderChooserDialog dialog = build();
            dialog.show(mContext);
            return dialog;
        }
    }
}
