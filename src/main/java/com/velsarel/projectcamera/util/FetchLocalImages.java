/*
 * Scans the top level of DCIM/Camera in the background and hands the photos it finds to the
 * listener on the UI thread. Only files ending in .jpg, .jpeg or .png, in any letter case, are
 * kept. Each becomes a type 1 LocalImage, in the order the file system lists them.
 */
package com.velsarel.projectcamera.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import com.velsarel.projectcamera.model.LocalImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the photos of the camera folder, DCIM/Camera on external storage, off the UI thread.
 */
public class FetchLocalImages extends AsyncTask<Void, Void, List<LocalImage>> {
    private final FetchLocalImagesListener listener;

    public FetchLocalImages(Context context, FetchLocalImagesListener listener) {
        this.listener = listener;
    }

    public static File getCameraFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
    }

    @Override
    protected List<LocalImage> doInBackground(Void... voids) {
        List<LocalImage> images = new ArrayList<>();
        File[] files = getCameraFolder().listFiles();
        // listFiles gives null when the folder is missing or unreadable; the listener then gets an
        // empty list.
        if (files != null) {
            for (File file : files) {
                // Lower-casing first lets a name such as "IMG.JPG" match ".jpg".
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
                    images.add(new LocalImage(file));
                }
            }
        }
        return images;
    }

    @Override
    protected void onPostExecute(List<LocalImage> images) {
        listener.onFetchComplete(images);
    }
}
