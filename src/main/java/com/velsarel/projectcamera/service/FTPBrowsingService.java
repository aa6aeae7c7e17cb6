/*
 * Lists the directories under a path on the configured FTP server, on a worker thread, and reports
 * them through the ResultReceiver passed in the intent. onHandleIntent connects with the stored
 * server, port and credentials, lists directories in passive mode, optionally reverses their
 * order, logs out and then sends the names. Any failure, including a refused login, instead sends
 * a one-entry error list with connectionFailed set. The static isRunning flag is set when work
 * starts and cleared in onDestroy.
 */
package com.velsarel.projectcamera.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.os.ResultReceiver;

import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.util.PreferencesHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import timber.log.Timber;

public class FTPBrowsingService extends IntentService {
    public static String REQUEST_RECEIVER_EXTRA = "REQUEST_RECEIVER_EXTRA";
    public static String PATH = "PATH";

    public static Boolean isRunning = false;

    public FTPBrowsingService() {
        super("FTPBrowsingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        isRunning = true;

        PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

        ResultReceiver receiver = intent.getParcelableExtra(REQUEST_RECEIVER_EXTRA);

        String path = intent.getStringExtra(PATH);

        FTPClient ftpClient = new FTPClient();
        try {
            // 10000 ms, the same connect timeout the upload service uses.
            ftpClient.setConnectTimeout(10000);
            ftpClient.connect(preferencesHelper.getFTPServer(), preferencesHelper.getFTPPort());
            // login returns false rather than throwing when credentials are refused. Throwing here
            // routes that case into the shared catch, with the server's reply text as the error
            // message.
            if (!ftpClient.login(preferencesHelper.getUsername(), preferencesHelper.getPassword())) {
                throw new Exception(ftpClient.getReplyString());
            }

            // In passive mode the client opens the data connection, which typically works from
            // behind NAT.
            ftpClient.enterLocalPassiveMode();
            // 1024000 bytes, the same buffer size the upload service sets.
            ftpClient.setBufferSize(1024000);

            // listDirectories returns only directory entries, so plain files never reach the list.
            FTPFile[] files = ftpClient.listDirectories(path);

            ArrayList<String> directories = new ArrayList<>();
            for (FTPFile file: files)
            {
                directories.add(file.getName());
            }

            // The reverse setting flips the server's listing order, e.g. [a, b, c] becomes [c, b,
            // a]. No sorting is done here.
            if (preferencesHelper.reverseFTPFolderListing()) {
                try {
                    Collections.reverse(directories);
                } catch (Exception e) {
                    Timber.d(e);
                }
            }

            // The session is closed before replying, so the receiver gets the names after the
            // connection is released.
            ftpClient.logout();
            ftpClient.disconnect();

            // First we add the directories to send to the ftp browsing activity

            Bundle bundle = new Bundle();
            bundle.putStringArrayList("directories", directories);
            bundle.putString("path", path);
            bundle.putString("title", path);
            bundle.putBoolean("connectionFailed", false);
            if (receiver != null) {
                receiver.send(0, bundle);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Disconnecting can itself fail. That error is only logged, and the error reply still
            // goes out.
            try {
                ftpClient.disconnect();
            } catch (IOException ioe) {
                Timber.d(ioe);
            }

            Bundle bundle = new Bundle();
            ArrayList<String> error_string = new ArrayList<>();
            error_string.add(getString(R.string.ftp_connection_failed));
            bundle.putStringArrayList("directories", error_string);
            bundle.putString("path", path);
            bundle.putString("title", getString(R.string.connection_failed));
            bundle.putBoolean("connectionFailed", true);
            // Unlike the Dropbox listing, the raw exception message is always passed on as
            // connectionError.
            bundle.putString("connectionError", e.getMessage());
            if (receiver != null) {
                receiver.send(0, bundle);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("FTPBrowsingService onDestroy()");
        isRunning = false;
    }
}
