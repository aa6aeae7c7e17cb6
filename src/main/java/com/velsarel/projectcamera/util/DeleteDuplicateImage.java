/*
 * Takes a photo's path, reads the photo whole and compares it with each other file in the same
 * folder. Files with equal bytes are deleted, and each deleted file is passed to
 * Util.mediaScannerScanFile. When done, it broadcasts FETCH_IMAGES locally so the gallery reloads,
 * even if reading failed.
 */
package com.velsarel.projectcamera.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.velsarel.projectcamera.ui.MainActivity;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Deletes the extra copies that some camera apps save of the same shot: the other files of the
 * photo's folder with the same bytes. Then tells the gallery to reload.
 */
public class DeleteDuplicateImage extends AsyncTask<String, Void, Void> {
    private final Context context;

    public DeleteDuplicateImage(Context context) {
        // Only the application context is kept, so the task holds no reference to an activity
        // while it runs.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... paths) {
        File photo = new File(paths[0]);
        File[] others = photo.getParentFile().listFiles();
        try {
            byte[] bytes = read(photo);
            for (File other : others) {
                // Cheap checks come first: a file is read only if it is not the photo itself and
                // has the same length, and it is deleted only when all its bytes match.
                if (!other.equals(photo) && other.length() == photo.length()
                        && Arrays.equals(bytes, read(other)) && other.delete()) {
                    Util.mediaScannerScanFile(other, context);
                }
            }
        } catch (IOException e) {
            // An I/O error ends the scan at that file; copies already deleted stay deleted.
            Timber.d(e);
        }
        return null;
    }

    private static byte[] read(File file) throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }

    @Override
    protected void onPostExecute(Void result) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainActivity.FETCH_IMAGES));
    }
}
