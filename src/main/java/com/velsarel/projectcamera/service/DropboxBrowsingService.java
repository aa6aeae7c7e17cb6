/*
 * Lists the subfolders of a Dropbox path on a worker thread and reports them through the
 * ResultReceiver passed in the intent. onHandleIntent maps the root path, asks the shared Dropbox
 * client for the folder's entries, keeps only folder names and sends them in a bundle. On failure
 * it sends a one-entry list with a failure message instead, with connectionFailed set. The static
 * isRunning flag is raised when work starts and cleared in onDestroy, so other code can tell
 * whether a listing is underway.
 */
package com.velsarel.projectcamera.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.util.DropboxClientFactory;
import com.velsarel.projectcamera.util.PreferencesHelper;

import java.util.ArrayList;

import timber.log.Timber;

public class DropboxBrowsingService extends IntentService {
    public static String REQUEST_RECEIVER_EXTRA = "REQUEST_RECEIVER_EXTRA";
    public static String PATH = "PATH";
    private PreferencesHelper preferencesHelper;

    /**
     * Static, so it is shared by every instance and can be read without a reference to the
     * service.
     */
    public static Boolean isRunning = false;

    public DropboxBrowsingService() {
        super("DropboxBrowsingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;

        preferencesHelper = PreferencesHelper.getInstance();

        ResultReceiver receiver = intent.getParcelableExtra(REQUEST_RECEIVER_EXTRA);

        String path = intent.getStringExtra(PATH);

        String connection_error = null;

        Boolean error = false;

        ArrayList<String> directories = new ArrayList<>();
        try {
            // The Dropbox API names its root with an empty string, so "/" becomes "". The reply
            // then carries "" as both path and title.
            if (path.equals("/")) {
                path = "";
            }

            ListFolderResult result = DropboxClientFactory.getClient().files()
                    .listFolder(path);

            // Only folders are added, by name; files are left out.
            for (Metadata metadata: result.getEntries()) {
                if (metadata instanceof FolderMetadata) directories.add(metadata.getName());
            }

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("directories", directories);
            bundle.putString("path", path);
            bundle.putString("title", path);
            bundle.putBoolean("connectionFailed", false);
            // Result code 0 is sent for success and failure alike; receivers tell them apart by
            // the connectionFailed flag.
            if (receiver != null) {
                receiver.send(0, bundle);
            }
        } catch (InvalidAccessTokenException e) {
            Timber.d(e);
            connection_error = "This app wasn't authenticated properly.";
            // A rejected token is erased from preferences and reported with a fixed message
            // instead of the exception's text.
            preferencesHelper.setDropboxAccessToken(null);
            error = true;
        }
        catch (Exception e) {
            connection_error = e.getMessage();
            error = true;
            Timber.d(e);
        }

        // Both catch paths meet here. Either failure yields the same bundle keys as a success,
        // with the user-facing message in directories and the cause in connectionError.
        if (error) {
            Bundle bundle = new Bundle();
            ArrayList<String> error_string = new ArrayList<>();
            error_string.add(getString(R.string.dropbox_connection_failed));
            bundle.putStringArrayList("directories", error_string);
            bundle.putString("path", path);
            bundle.putString("title", getString(R.string.connection_failed));
            bundle.putBoolean("connectionFailed", true);
            bundle.putString("connectionError", connection_error);
            if (receiver != null) {
                receiver.send(0, bundle);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("DropboxBrowsingService onDestroy()");
        isRunning = false;
    }
}
