package com.velsarel.projectcamera.db;

/**
 * A photo queued for upload: one row of the photo table, with its destination and state.
 */
public class Photo {
    /**
     * Destinations: the place in pref_upload_destination_entries, plus one.
     */
    public static final int FTP = 1;
    public static final int DROPBOX = 2;
    public static final int GOOGLE_DRIVE = 3;

    public static final int STATE_AWAITING_UPLOAD = 1;
    public static final int STATE_UPLOADING = 2;
    public static final int STATE_UPLOADED = 3;
    public static final int STATE_ERROR = 4;

    public long _id;
    public String filepath;
    public String filename;
    public String uploadpath;
    public int destination;
    public int state;

    public Photo() {
    }

    public Photo(String filepath, String filename, String uploadpath, int destination, int state) {
        this.filepath = filepath;
        this.filename = filename;
        this.uploadpath = uploadpath;
        this.destination = destination;
        this.state = state;
    }
}
