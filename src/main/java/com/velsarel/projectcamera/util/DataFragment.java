/*
 * Stores the gallery's photo list and the path of the last camera file in a fragment that outlives
 * activity recreation. The values are held by reference, and the path starts empty rather than
 * null.
 */
package com.velsarel.projectcamera.util;

import android.app.Fragment;
import android.os.Bundle;

import com.velsarel.projectcamera.model.LocalImage;

import java.util.ArrayList;

/**
 * Keeps the gallery's photos and the last camera file across the activity's recreation.
 */
public class DataFragment extends Fragment {
    private ArrayList<LocalImage> images = new ArrayList<>();
    private String imageFilePath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps these fields through a configuration change instead of
        // recreating the fragment.
        setRetainInstance(true);
    }

    public ArrayList<LocalImage> getImages() {
        return images;
    }

    public void setImages(ArrayList<LocalImage> images) {
        this.images = images;
    }

    public String getImageFilePath() {
        return imageFilePath;
    }

    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
    }
}
