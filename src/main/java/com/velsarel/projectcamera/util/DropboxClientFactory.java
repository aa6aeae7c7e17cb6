package com.velsarel.projectcamera.util;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;

import okhttp3.OkHttpClient;

/**
 * Holds the one Dropbox client of the app, built for the stored access token.
 */
public class DropboxClientFactory {
    private static DbxClientV2 sDbxClient;

    /**
     * Builds the client unless one exists and force is false. A null token leaves no client. A
     * dropbox_host setting sends every request to that host instead of Dropbox's.
     */
    public static void init(String accessToken, boolean force) {
        if (sDbxClient != null && !force) {
            return;
        }
        if (accessToken == null) {
            sDbxClient = null;
            return;
        }
        String host = PreferencesHelper.getInstance().getDropboxHost();
        if (host.isEmpty()) {
            sDbxClient = new DbxClientV2(new DbxRequestConfig("ProjectCamera"), accessToken);
        } else {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("ProjectCamera")
                    .withHttpRequestor(new OkHttp3Requestor(new OkHttpClient()))
                    .build();
            sDbxClient = new DbxClientV2(config, accessToken, new DbxHost(host, host, host, host));
        }
    }

    public static DbxClientV2 getClient() {
        if (sDbxClient == null) {
            throw new IllegalStateException("Not signed in to Dropbox");
        }
        return sDbxClient;
    }
}
