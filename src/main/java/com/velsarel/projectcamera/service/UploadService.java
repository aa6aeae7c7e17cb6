/*
 * Uploads queued photos to an FTP server and to Dropbox as an IntentService, reading their rows
 * from the shared Photo table through a named Inquiry instance. Each handled intent runs only when
 * the network checks pass, loads every awaiting row for each destination, and uploads FTP rows
 * before Dropbox rows. Each file's outcome is written back as its row's state, with an optional
 * local delete. After each destination's batch it broadcasts PROCESSING_COMPLETE locally, which
 * ViewerActivity listens for to refresh its status line. One ongoing notification tracks progress
 * and is cancelled in onDestroy.
 */
package com.velsarel.projectcamera.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Intent;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import timber.log.Timber;

/**
 * Runs on the IntentService worker thread, so intents are handled one after another and blocking
 * network calls are allowed here.
 */
public class UploadService extends IntentService {
  /**
   * Shared id for the progress notification, so each notify replaces the previous text and
   * onDestroy can cancel it.
   */
  private static int UPLOAD_NOTIFICATION = 1;
  /**
   * Local broadcast action sent after a destination's batch; ViewerActivity registers for it to
   * refresh its status line.
   */
  public static String PROCESSING_COMPLETE = "PROCESSING_COMPLETE";
  public static String NEW_PHOTO_TAKEN = "NEW_PHOTO_TAKEN";
  /**
   * Name of the Inquiry instance this service builds and then looks up with Inquiry.get; onDestroy
   * calls Inquiry.destroy.
   */
  private static String INQUIRY_UPLOAD_INSTANCE = "uploadinstance";
  private PreferencesHelper preferencesHelper;

  public UploadService() {
    super("UploadService");
  }

  @Override protected void onHandleIntent(Intent intent) {
    // Preferences are re-read on every intent, so FTP settings, the Wi-Fi-only choice and the
    // delete choice take effect on the next run.
    preferencesHelper = PreferencesHelper.createInstance(this);
    try {
      // Any exception from building the named instance is ignored; the later Inquiry.get calls
      // look it up by name.
      Inquiry.newInstance(this, MainActivity.DB)
          .instanceName(INQUIRY_UPLOAD_INSTANCE)
          .databaseVersion(MainActivity.DB_VERSION)
          .build();
    } catch (Exception ex) {
    }
    // Nothing is uploaded and nothing is broadcast unless both network checks pass; the rows stay
    // awaiting upload for a later intent.
    if (Network.isConnected(this, false) && Network.allowUpload(this, preferencesHelper.uploadOverWiFiOnly())) {
      try {
        // Selects rows by state and destination both, so rows already uploaded or in error are
        // never retried by this service.
        Photo[] ftpUploads = Inquiry.get(INQUIRY_UPLOAD_INSTANCE)
            .select(Photo.class)
            .where("state = ? AND destination = ?", String.valueOf(Photo.STATE_AWAITING_UPLOAD), String.valueOf(Photo.FTP))
            .all();

        Photo[] dropboxUploads = Inquiry.get(INQUIRY_UPLOAD_INSTANCE)
            .select(Photo.class)
            .where("state = ? AND destination = ?", String.valueOf(Photo.STATE_AWAITING_UPLOAD), String.valueOf(Photo.DROPBOX))
            .all();

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // FTP rows are handled first, then Dropbox rows, in the same run.
        if (ftpUploads != null) {
          int uploadCount = 1;
          // The text set here is replaced inside the loop before the first notify, so the loop's
          // wording is what the user sees.
          final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.uploading) + " " + String.valueOf(uploadCount) + " of " + String.valueOf(ftpUploads.length) + " to " + getString(R.string.ftp))
              .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
              .setOngoing(true);

          FTPClient con = new FTPClient();
          // Commons-net takes milliseconds, so connecting gives up after ten seconds and the outer
          // catch ends the whole run, Dropbox rows included.
          con.setConnectTimeout(10000);

          con.connect(preferencesHelper.getFTPServer(), preferencesHelper.getFTPPort());
          // If login fails the loop is skipped entirely: the rows keep their awaiting state, the
          // client is still disconnected and the broadcast still goes out.
          if (con.login(preferencesHelper.getUsername(), preferencesHelper.getPassword())) {
            // Passive mode makes the client open the data connections, and it must be set before
            // any transfer starts.
            con.enterLocalPassiveMode();
            con.setBufferSize(1024000);
            // Binary type stops the server from translating line endings, which would corrupt the
            // image bytes.
            con.setFileType(FTP.BINARY_FILE_TYPE);

            for (Photo photo : ftpUploads) {
              // With three FTP rows the text reads 1 of 3, then 2 of 3, then 3 of 3.
              mBuilder.setContentText(getString(R.string.uploading) + " " + String.valueOf(uploadCount) + " of " + String.valueOf(ftpUploads.length));
              mNotificationManager.notify(UPLOAD_NOTIFICATION, mBuilder.build());
              try {
                File file = new File(photo.filepath);

                FileInputStream in = new FileInputStream(file);
                // The stored upload path is a folder, and the file name is appended: "/" with
                // IMG.jpg gives "/IMG.jpg", while "/photos" gives "/photos/IMG.jpg".
                if (photo.uploadpath.contentEquals("/")) {
                  photo.uploadpath = photo.uploadpath + file.getName();
                } else {
                  photo.uploadpath = photo.uploadpath + "/" + file.getName();
                }
                boolean uploadResult;
                // The finally closes the input stream even when storeFile throws.
                try {
                  uploadResult = con.storeFile(photo.uploadpath, in);
                } finally {
                  in.close();
                }

                if (uploadResult) {
                  photo.state = Photo.STATE_UPLOADED;
                  // The update writes the whole Photo object, so the appended upload path is saved
                  // with the new state.
                  Inquiry.get(INQUIRY_UPLOAD_INSTANCE)
                      .update(Photo.class)
                      .values(photo)
                      .run();

                  // The local file is removed only after the row is marked uploaded.
                  if (preferencesHelper.deleteOnSuccessfulUpload()) {
                    try {
                      file.delete();
                    } catch (Exception ex) {
                    }
                  }
                } else {
                  // A false result from storeFile marks the row as an error, so this service's
                  // query does not pick it up again.
                  photo.state = Photo.STATE_ERROR;
                  Inquiry.get(INQUIRY_UPLOAD_INSTANCE)
                      .update(Photo.class)
                      .values(photo)
                      .run();
                }
              } catch (Exception ex) {
                // An exception here skips the state update, leaving the row awaiting upload, and
                // the loop moves on to the next photo.
                Timber.d(ex);
              }

              uploadCount++;
            }

            con.logout();
          }
          con.disconnect();

          if (uploadCount > 0) {
            Intent uploadCompleteIntent = new Intent(PROCESSING_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(uploadCompleteIntent);
          }
        }
        if (dropboxUploads != null) {
          int uploadCount = 1;
          final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
              .setContentTitle(getString(R.string.app_name))
              .setContentText(getString(R.string.uploading) + " " + String.valueOf(uploadCount) + " of " + String.valueOf(dropboxUploads.length) + " to " + getString(R.string.dropbox))
              .setSmallIcon(R.drawable.ic_file_upload_white_24dp)
              .setOngoing(true);

          for (Photo photo : dropboxUploads) {
            // The Dropbox client is fetched again for each photo, from DropboxClientFactory.
            DbxClientV2 client = DropboxClientFactory.getClient();
            mBuilder.setContentText(getString(R.string.uploading) + " " + String.valueOf(uploadCount) + " of " + String.valueOf(dropboxUploads.length) + " to " + getString(R.string.dropbox));
            mNotificationManager.notify(UPLOAD_NOTIFICATION, mBuilder.build());
            File file = new File(photo.filepath);

            // The same path rule as the FTP branch: the chosen folder plus the file name.
            if (photo.uploadpath.contentEquals("/")) {
              photo.uploadpath = photo.uploadpath + file.getName();
            } else {
              photo.uploadpath = photo.uploadpath + "/" + file.getName();
            }

            if (file != null) {
              // Try-with-resources closes the stream whether or not the upload succeeds.
              try (InputStream inputStream = new FileInputStream(file)) {
                client.files().uploadBuilder(photo.uploadpath)
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(inputStream);

                photo.state = Photo.STATE_UPLOADED;
                Inquiry.get(INQUIRY_UPLOAD_INSTANCE)
                    .update(Photo.class)
                    .values(photo)
                    .run();
                if (preferencesHelper.deleteOnSuccessfulUpload()) {
                  try {
                    file.delete();
                  } catch (Exception ex) {
                  }
                }
              } catch (DbxException | IOException ex) {
                Timber.d(ex);
                photo.state = Photo.STATE_ERROR;
                Inquiry.get(INQUIRY_UPLOAD_INSTANCE)
                    .update(Photo.class)
                    .values(photo)
                    .run();
              }
            }

            uploadCount++;
          }

          if (uploadCount > 0) {
            Intent uploadCompleteIntent = new Intent(PROCESSING_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(uploadCompleteIntent);
          }
        }
      } catch (Exception ex) {
        Timber.d(ex);
      }
    }
  }

  /**
   * IntentService destroys itself once its queue is empty, so this runs after the last queued
   * intent.
   */
  @Override public void onDestroy() {
    super.onDestroy();
    Timber.d("onDestroy()");
    NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    // The ongoing notification can't be swiped away, so it is removed here.
    mNotificationManager.cancel(UPLOAD_NOTIFICATION);
    Inquiry.destroy(this);
  }
}
