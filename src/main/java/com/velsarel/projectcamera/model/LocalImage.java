/*
 * Holds one gallery entry and the data the adapters read from it. A photo built from a File gets
 * type 1, its path, the file's change time, and that time formatted as a full date in the default
 * locale. The empty constructor leaves the fields at their defaults, for a header that the setters
 * fill in. The id ties a photo to GalleryAdapter's selection, and the upload state and destination
 * feed ViewerPageAdapter's status line.
 */
package com.velsarel.projectcamera.model;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * One gallery entry: a photo (type 1) or the date header above a day's photos (type 0).
 * Photos order by their last change.
 */
public class LocalImage implements Comparable<LocalImage> {
    private int type;
    private int id;
    private String localfilepath;
    private Date lastModified;
    private String tidyTimestamp;
    private int uploadState;
    private int destination;

    public LocalImage() {
    }

    public LocalImage(File file) {
        type = 1;
        localfilepath = file.getPath();
        // File.lastModified gives 0 for a missing or unreadable file, so such a photo dates from
        // the start of the epoch.
        lastModified = new Date(file.lastModified());
        tidyTimestamp = DateFormat.getDateInstance(DateFormat.FULL).format(lastModified);
    }

    @Override
    public int compareTo(LocalImage other) {
        // Older photos sort first, by the Date set in the File constructor.
        return lastModified.compareTo(other.lastModified);
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLocalfilepath() {
        return localfilepath;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public String getTidyTimestamp() {
        return tidyTimestamp;
    }

    public void setTidyTimestamp(String tidyTimestamp) {
        this.tidyTimestamp = tidyTimestamp;
    }

    /**
     * A Photo state, or 0 while the photo has no upload row.
     */
    public int getUploadState() {
        return uploadState;
    }

    public void setUploadState(int uploadState) {
        this.uploadState = uploadState;
    }

    public int getDestination() {
        return destination;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }
}
