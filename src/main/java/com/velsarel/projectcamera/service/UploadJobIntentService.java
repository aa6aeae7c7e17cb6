/*
 * Uploads photos queued in the local database to Dropbox and to an FTP server, as background work
 * enqueued through enqueueWork. onHandleWork opens a named Inquiry database instance and stops
 * early when there is no connection or the upload policy forbids it. It then selects the photos
 * awaiting upload for each destination. Each photo is optionally recompressed, given a final
 * remote path and sent, and its row is updated to uploaded or error, while buildNotification shows
 * an "x of y" progress notification. A pass that completes normally ends with a
 * PROCESSING_COMPLETE local broadcast, and onDestroy cancels the notification and calls
 * Inquiry.destroy.
 */
package com.velsarel.projectcamera.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.afollestad.inquiry.Inquiry;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.ui.MainActivity;
import com.velsarel.projectcamera.util.DropboxClientFactory;
import com.velsarel.projectcamera.util.Network;
import com.velsarel.projectcamera.util.PreferencesHelper;
import com.velsarel.projectcamera.util.Util;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import timber.log.Timber;

public class UploadJobIntentService extends JobIntentService {
    /**
     * The job id handed to JobIntentService.enqueueWork for this service's work.
     */
    static final int JOB_ID = 1000;

    public static String NEW_PHOTO_TAKEN = "NEW_PHOTO_TAKEN";
    public static String PROCESSING_COMPLETE = "PROCESSING_COMPLETE";

    /**
     * A single notification id, so each progress update replaces the last and onDestroy can cancel
     * it.
     */
    private static int UPLOAD_NOTIFICATION = 1;
    private static String INQUIRY_UPLOAD_INSTANCE = "uploadinstance";

    public UploadJobIntentService() {
        super();
    }

    /**
     * Entry point for callers: it queues the work so onHandleWork runs on a background thread.
     * onHandleWork does not read anything from the intent.
     */
    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, UploadJobIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        PreferencesHelper prefs = PreferencesHelper.getInstance();

        // Registers the database instance that every later Inquiry.get call looks up by name. A
        // failure here is ignored.
        try {
            Inquiry.newInstance(this, MainActivity.DB)
                    .instanceName(INQUIRY_UPLOAD_INSTANCE)
                    .databaseVersion(MainActivity.DB_VERSION)
                    .build();
        } catch (Exception e) {}

        if (!Network.isConnected(this, false)) {
            // Don't proceed with upload if we aren't connected. (No need to report an error)
            return;
        }

        // The Wi-Fi-only preference is passed in. When uploads aren't allowed, the rows keep their
        // awaiting state for a later run.
        if (!Network.allowUpload(this, prefs.uploadOverWiFiOnly())) {
            return;
        }

        try {
            // State and destination are bound as strings. FTP-bound rows go to photos and
            // Dropbox-bound rows to dphotos.
            Photo[] photos = Inquiry.get(INQUIRY_UPLOAD_INSTANCE).select(Photo.class)
                .where("state = ? AND destination = ?", Photo.STATE_AWAITING_UPLOAD + "", Photo.FTP + "").all();

            Photo[] dphotos = Inquiry.get(INQUIRY_UPLOAD_INSTANCE).select(Photo.class)
                    .where("state = ? AND destination = ?", Photo.STATE_AWAITING_UPLOAD + "", Photo.DROPBOX + "").all();

            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            int total;
            int count;
            Photo photo;
            // num_uploaded is the 1-based position shown in the notification: with 3 photos the
            // texts run "1 of 3", "2 of 3", "3 of 3".
            int num_uploaded = 1;
            File compressed_file;
            File file;

            // Dropbox photos are handled first, then FTP photos, so a failing FTP server holds
            // back no Dropbox upload. Without a Dropbox sign-in they wait, and FTP still runs.
            if (dphotos != null && prefs.getDropboxAccessToken() != null) {
                // The client is set up from the stored token before the loop fetches it for each
                // photo.
                DropboxClientFactory.init(prefs.getDropboxAccessToken(), true);

                total = dphotos.length;
                num_uploaded = 1;
                count = 0;
                while (count < total) {
                    photo = dphotos[count];
                    DbxClientV2 client = DropboxClientFactory.getClient();
                    buildNotification(notificationManager, num_uploaded, dphotos.length);

                    compressed_file = null;

                    file = new File(photo.filepath);

                    // Only files whose recorded filename ends in .jpg or .jpeg, in any case, are
                    // recompressed: to at most 1000 pixels per side at JPEG quality 85, written to
                    // the cache directory. Other files are sent unchanged.
                    if (prefs.resizeCompressOnUpload() && (photo.filename.toLowerCase().endsWith(".jpg") || photo.filename.toLowerCase().endsWith(".jpeg"))) {
                        Compressor compressedImage = new Compressor(this)
                                .setQuality(85)
                                .setMaxWidth(1000)
                                .setMaxHeight(1000)
                                .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                .setDestinationDirectoryPath(getCacheDir().getAbsolutePath());

                        compressed_file = compressedImage.compressToFile(file);
                    }

                    String name = file.getName();

                    // With name prompting on, the stored filename is used; otherwise the local
                    // file's own name is used.
                    if (prefs.promptFileName()) {
                        name = photo.filename;
                    }

                    // Joins folder and name with one slash: "/" gives "/IMG_1.jpg" and "/trips"
                    // gives "/trips/IMG_1.jpg". The joined path stays in photo.uploadpath and is
                    // saved along with the row's new state.
                    if (photo.uploadpath.contentEquals("/")) {
                        photo.uploadpath += name;
                    }
                    else {
                        photo.uploadpath += "/" + name;
                    }

                    // try-with-resources closes the stream whether the upload succeeds or throws.
                    // OVERWRITE replaces any file already at that path.
                    try (InputStream inputStream = new FileInputStream(compressed_file != null ? compressed_file : file)) {
                        client.files().uploadBuilder(photo.uploadpath)
                                .withMode(WriteMode.OVERWRITE)
                                .uploadAndFinish(inputStream);
                        photo.state = Photo.STATE_UPLOADED;
                        Inquiry.get(INQUIRY_UPLOAD_INSTANCE).update(Photo.class)
                                .values(photo)
                                .run();
                        // The original is deleted only after the row is marked uploaded.
                        // Util.mediaScannerScanFile is then run on the removed path, and errors
                        // from either step are ignored.
                        if (prefs.deleteOnSuccessfulUpload()) {
                            try {
                                file.delete();
                                Util.mediaScannerScanFile(file, this);
                            } catch (Exception e) {
                            }
                        }

                        // The temporary compressed copy is removed after every successful upload
                        if (compressed_file != null) {
                            try {
                                compressed_file.delete();
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                        }
                    } catch (DbxException | IOException e) {
                        // Only Dropbox and I/O failures inside this try mark the photo as an error
                        // and let the loop go on. A failure before the try, such as in
                        // compression, leaves the loop and ends the whole run in the outer catch,
                        // so the FTP pass is skipped.
                        Timber.d(e);
                        photo.state = Photo.STATE_ERROR;
                        Inquiry.get(INQUIRY_UPLOAD_INSTANCE).update(Photo.class)
                                .values(photo)
                                .run();
                    }
                    num_uploaded++;
                    count++;
                }

                // num_uploaded starts at 1 and only grows, so this broadcast goes out whenever the
                // Dropbox pass runs, even with zero photos.
                if (num_uploaded > 0) {
                    Intent localIntent = new Intent(PROCESSING_COMPLETE);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
                }
            }

            // Without FTP-bound rows the run ends here, with no FTP connection and no second
            // broadcast.
            if (photos == null) {
                return;
            }

            FTPClient ftpClient = new FTPClient();

            ftpClient.setConnectTimeout(10000);

            ftpClient.connect(prefs.getFTPServer(), prefs.getFTPPort());

            // If login fails, no photo is tried and all of them keep their awaiting state. The
            // client is still disconnected and the broadcast still sent.
            if (ftpClient.login(prefs.getUsername(), prefs.getPassword())) {
                ftpClient.enterLocalPassiveMode();

                ftpClient.setBufferSize(1024000);

                // Valid: ASCII, BINARY, EBCDIC, LOCAL
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

                total = photos.length;
                num_uploaded = 1;
                count = 0;
                while (count < total) {
                    photo = photos[count];

                    // Each photo has its own catch, so one failure moves on to the next. A photo
                    // that throws keeps its awaiting state in the database, so the next run
                    // selects it again.
                    try {
                        buildNotification(notificationManager, num_uploaded, photos.length);

                        file = new File(photo.filepath);

                        compressed_file = null;

                        if (prefs.resizeCompressOnUpload() && (photo.filename.toLowerCase().endsWith(".jpg") || photo.filename.toLowerCase().endsWith(".jpeg"))) {
                            Compressor compressedImage = new Compressor(this)
                                    .setQuality(85)
                                    .setMaxWidth(1000)
                                    .setMaxHeight(1000)
                                    .setCompressFormat(Bitmap.CompressFormat.JPEG)
                                    .setDestinationDirectoryPath(getCacheDir().getAbsolutePath());

                            compressed_file = compressedImage.compressToFile(file);
                        }

                        // The stream is opened before the name is built and is closed in the
                        // finally after storeFile.
                        InputStream inputStream = new FileInputStream(compressed_file != null ? compressed_file : file);

                        String name = file.getName();

                        // Without name prompting, the device's ANDROID_ID is prefixed once:
                        // "IMG_1.jpg" becomes "<id>_IMG_1.jpg". A name that already contains the
                        // ID is kept as it is.
                        String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

                        if (prefs.promptFileName()) {
                            name = photo.filename;
                        }
                        else {
                            if (!name.contains(androidId)) {
                                name = androidId + "_" + name;
                            }
                        }

                        if (photo.uploadpath.contentEquals("/")) {
                            photo.uploadpath += name;
                        }
                        else {
                            photo.uploadpath += "/" + name;
                        }

                        boolean result;
                        try {
                            result = ftpClient.storeFile(photo.uploadpath, inputStream);
                        } finally {
                            inputStream.close();
                        }

                        // storeFile reports a refused transfer by returning false. That marks the
                        // row as an error and leaves the local files in place, including any
                        // compressed copy.
                        if (!result) {
                            photo.state = Photo.STATE_ERROR;
                            Inquiry.get(INQUIRY_UPLOAD_INSTANCE).update(Photo.class)
                                    .values(photo)
                                    .run();
                        }
                        else {
                            photo.state = Photo.STATE_UPLOADED;
                            Inquiry.get(INQUIRY_UPLOAD_INSTANCE).update(Photo.class)
                                    .values(photo)
                                    .run();
                            if (prefs.deleteOnSuccessfulUpload()) {
                                try {
                                    file.delete();
                                    Util.mediaScannerScanFile(file, this);
                                } catch (Exception e) {
                                }
                            }

                            // The temporary compressed copy is removed after every successful upload
                            if (compressed_file != null) {
                                try {
                                    compressed_file.delete();
                                } catch (Exception e) {
                                    Timber.d(e);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                    num_uploaded++;
                    count++;
                }

                ftpClient.logout();
            }
            // Runs whether or not login succeeded.
            ftpClient.disconnect();

            // As in the Dropbox pass, num_uploaded is at least 1, so this check always passes once
            // reached.
            if (num_uploaded > 0) {
                Intent localIntent = new Intent(PROCESSING_COMPLETE);
                LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
            }

        } catch (Exception e) {
            // Connection failures and errors outside the per-photo handlers end up here and are
            // only logged.
            Timber.d(e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy()");

        // The progress notification is ongoing, so it is removed here rather than left for the
        // user to dismiss.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(UPLOAD_NOTIFICATION);

        // Pairs with the Inquiry.newInstance call at the start of onHandleWork.
        Inquiry.destroy(this);
    }

    /**
     * Posts or replaces the progress notification, which reads "<uploading> x of y". From Android
     * O on, a low-importance channel is created first, since posting requires one; re-creating an
     * existing channel on each call is harmless. Older versions use the builder without a channel.
     */
    private void buildNotification(NotificationManager notificationManager, int x, int y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "PROJECTCAMERA_UPLOAD";
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.uploading) + " " + String.valueOf(x) + " of " + String.valueOf(y))
                    .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                    .setChannelId(channelId)
                    .setOngoing(true);
            notificationManager.notify(UPLOAD_NOTIFICATION, notification.build());
        }
        else {
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.uploading) + " " + String.valueOf(x) + " of " + String.valueOf(y))
                    .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
                    .setOngoing(true);
            notificationManager.notify(UPLOAD_NOTIFICATION, notification.build());
        }
    }
}
