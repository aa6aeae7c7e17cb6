package com.velsarel.projectcamera;

import android.app.Application;

import com.velsarel.projectcamera.model.LocalImage;
import com.velsarel.projectcamera.util.DropboxClientFactory;
import com.velsarel.projectcamera.util.PreferencesHelper;

import java.util.ArrayList;

/**
 * The application: sets up the preferences that screens and services read without a context, and
 * hands the gallery's photo list to the full-screen pager.
 */
public class ProjectCamera extends Application {
    private static ProjectCamera instance;
    private ArrayList<LocalImage> localImagesToViewList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A stored Dropbox token builds the client now, since the browsing service only gets it.
        DropboxClientFactory.init(PreferencesHelper.createInstance(this).getDropboxAccessToken(), true);
    }

    public static ProjectCamera getInstance() {
        return instance;
    }

    public ArrayList<LocalImage> getLocalImagesToViewList() {
        return localImagesToViewList;
    }

    public void setLocalImagesToViewList(ArrayList<LocalImage> localImagesToViewList) {
        this.localImagesToViewList = localImagesToViewList;
    }
}
