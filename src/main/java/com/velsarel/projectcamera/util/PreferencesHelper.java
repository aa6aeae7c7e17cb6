/*
 * Wraps the app's default SharedPreferences behind one process-wide instance: createInstance must
 * run before getInstance, which returns null until then and afterwards returns the latest
 * instance. Each getter reads one key with a fixed fallback, and each setter writes with apply,
 * which updates the in-memory values at once and saves in the background. Numeric choices such as
 * the port and the upload destination are kept as strings and parsed on read.
 */
package com.velsarel.projectcamera.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.velsarel.projectcamera.R;

/**
 * Reads and writes every setting of the app, under the keys of res/xml/preferences.xml.
 */
public class PreferencesHelper {
    /**
     * Replaced on every createInstance call; older references still read the same default
     * preferences of the application.
     */
    private static PreferencesHelper instance;
    private final Context context;
    private final SharedPreferences prefs;

    private PreferencesHelper(Context context) {
        // Keeps the application context rather than the caller's, so the static instance does not
        // hold an Activity.
        this.context = context.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public static PreferencesHelper createInstance(Context context) {
        instance = new PreferencesHelper(context);
        return instance;
    }

    public static PreferencesHelper getInstance() {
        return instance;
    }

    private int getVersionCode() {
        try {
            // Reads this package's own versionCode; the 0 fallback makes showChangelog false and
            // makes setInstalledVersion store 0, which reads back as nothing stored.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * True when an earlier launch stored an older version; a first install has nothing to compare.
     */
    public boolean showChangelog() {
        int installed = prefs.getInt("installed_version", 0);
        // Example: stored 3 with current 5 gives true; stored 5 with current 5 gives false;
        // nothing stored reads as 0 and gives false.
        return installed != 0 && installed < getVersionCode();
    }

    /**
     * Calling this before showChangelog makes that return false, since both then see the current
     * version.
     */
    public void setInstalledVersion() {
        prefs.edit().putInt("installed_version", getVersionCode()).apply();
    }

    public boolean isFirstLaunch() {
        // Reads true until setFirstLaunch has stored false.
        return prefs.getBoolean("first_launch", true);
    }

    public void setFirstLaunch() {
        prefs.edit().putBoolean("first_launch", false).apply();
    }

    public boolean hasCommercialNoticeBeenShown() {
        return prefs.getBoolean("commercial_notice_shown", false);
    }

    public void setCommercialNoticeShown(boolean shown) {
        prefs.edit().putBoolean("commercial_notice_shown", shown).apply();
    }

    /**
     * 0 until a destination is chosen, else Photo.FTP or Photo.DROPBOX; the settings list stores
     * it as a string.
     */
    public int getDefaultUploadDestination() {
        // Integer.parseInt throws NumberFormatException if the stored text is not a number.
        return Integer.parseInt(prefs.getString("default_upload_destination", "0"));
    }

    public void setDefaultUploadDestination(int destination) {
        // Written as text so the settings list and the parse above see the same value, e.g. 1 is
        // stored as "1".
        prefs.edit().putString("default_upload_destination", String.valueOf(destination)).apply();
    }

    public boolean promptFileName() {
        return prefs.getBoolean("prompt_file_name", false);
    }

    public boolean duplicateImageDeletion() {
        return prefs.getBoolean("duplicate_image_deletion", false);
    }

    public boolean overrideHardwareCameraButton() {
        // Unlike the other flags, the fallback comes from a boolean resource, so the default can
        // differ by resource configuration.
        return prefs.getBoolean("use_hardware_camera_button", context.getResources().getBoolean(R.bool.pref_default_override_hardware_camera_button));
    }

    public boolean uploadOverWiFiOnly() {
        return prefs.getBoolean("upload_over_wifi_only", false);
    }

    public boolean resizeCompressOnUpload() {
        return prefs.getBoolean("resize_compress_on_upload", false);
    }

    public boolean deleteOnSuccessfulUpload() {
        return prefs.getBoolean("delete_on_successful_upload", false);
    }

    public boolean reverseFTPFolderListing() {
        return prefs.getBoolean("reverse_ftp_folder_listing", false);
    }

    public boolean preventSaveInRoot() {
        return prefs.getBoolean("prevent_save_in_root", false);
    }

    public String getFTPServer() {
        return prefs.getString("ftp_server", "");
    }

    public int getFTPPort() {
        // The port is a text setting; with nothing stored it yields 21, the standard FTP control
        // port.
        return Integer.parseInt(prefs.getString("ftp_port", "21"));
    }

    public String getUsername() {
        return prefs.getString("ftp_username", "");
    }

    public String getPassword() {
        return prefs.getString("ftp_password", "");
    }

    public String getDefaultPath() {
        return prefs.getString("ftp_default_path", "/");
    }

    public String getDropboxAccessToken() {
        // Null rather than empty when nothing is stored, so callers can tell that no token exists.
        return prefs.getString("dropbox_access_token", null);
    }

    /**
     * Stores the token and builds the Dropbox client for it; null signs out.
     */
    public void setDropboxAccessToken(String token) {
        prefs.edit().putString("dropbox_access_token", token).apply();
        DropboxClientFactory.init(token, true);
    }

    /**
     * The host that stands in for Dropbox's API and content hosts; empty for Dropbox itself.
     */
    public String getDropboxHost() {
        return prefs.getString("dropbox_host", "");
    }

    /**
     * The address of the licence server, e.g. http://localhost:8080; empty when none is set.
     */
    public String getLicenceServer() {
        return prefs.getString("licence_server", "");
    }

    public void activateLicence(Context context, String licenceKey) {
        // Only stores the key under licence_key; nothing here contacts the licence server.
        prefs.edit().putString("licence_key", licenceKey).apply();
    }
}
