/*
 * Shows a single photo and its upload status, and lets the user delete it or queue an upload. The
 * image comes from the "imageUri" extra through Glide, while the file path, used for status and
 * uploads, comes from the intent's data URI. The status line shows the newest Photo row whose
 * filename matches that path. It is refreshed on resume, after queuing, on results from the Drive
 * create-file activity, and when UploadService broadcasts PROCESSING_COMPLETE. FTP and Dropbox
 * uploads go through folder choosers that insert an awaiting row and enqueue
 * UploadJobIntentService. Google Drive uploads run here through a GoogleApiClient and the Drive
 * create-file activity. The named Inquiry instance is built in onResume and destroyed in onPause
 * once the activity is finishing.
 */
package com.velsarel.projectcamera.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.inquiry.Inquiry;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.MetadataChangeSet;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.dialog.DropboxFolderChooserDialog;
import com.velsarel.projectcamera.dialog.FTPFolderChooserDialog;
import com.velsarel.projectcamera.service.UploadJobIntentService;
import com.velsarel.projectcamera.service.UploadService;
import com.velsarel.projectcamera.util.PreferencesHelper;
import com.velsarel.projectcamera.util.UploadResultReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import timber.log.Timber;

public class ViewerActivity extends AppCompatActivity implements
    Toolbar.OnMenuItemClickListener,
    FTPFolderChooserDialog.FolderCallback,
    DropboxFolderChooserDialog.FolderCallback,
    UploadResultReceiver.Receiver,
    GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
  /**
   * Name of the Inquiry instance built in onResume; handleStatus and the insert paths look it up
   * by this name.
   */
  public static String INQUIRY_VIEWER_INSTANCE = "viewerinstance";

  @BindView(R.id.appbar_toolbar) Toolbar mToolbar;

  @BindView(R.id.image) ImageView mImage;

  @BindView(R.id.progress) ProgressBar mProgress;

  @BindView(R.id.textViewStatus) TextView textViewStatus;

  private BroadcastReceiver uploadReceiver;

  private GoogleApiClient mGoogleApiClient;

  /**
   * Request code for the Drive create-file activity, handled in onActivityResult.
   */
  private static final int REQUEST_CODE_UPLOAD_DRIVE = 20;
  /**
   * Request code for the Google connection resolution; onActivityResult passes it to super.
   */
  private static final int REQUEST_CODE_RESOLUTION_GOOGLE = 21;

  private PreferencesHelper preferencesHelper;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_viewer);
    ButterKnife.bind(this);

    mToolbar.inflateMenu(R.menu.menu_viewer);
    mToolbar.setOnMenuItemClickListener(this);
    mToolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });

    preferencesHelper = PreferencesHelper.createInstance(this);

    // The image is decoded no larger than 1024 by 1024 and fitted inside the view.
    Glide.with(this)
        .load(getIntent().<Parcelable>getParcelableExtra("imageUri"))
        .override(1024, 1024)
        .fitCenter()
        .listener(new RequestListener<Parcelable, GlideDrawable>() {
          // Both callbacks hide the spinner and return false, so Glide still does its normal
          // handling of the result for the image view.
          @Override public boolean onException(Exception e, Parcelable model, Target<GlideDrawable> target, boolean isFirstResource) {
            if (mProgress != null) {
              mProgress.setVisibility(View.GONE);
            }
            return false;
          }

          @Override public boolean onResourceReady(GlideDrawable resource, Parcelable model, Target<GlideDrawable> target,
                                                   boolean isFromMemoryCache, boolean isFirstResource) {
            if (mProgress != null) {
              mProgress.setVisibility(View.GONE);
            }
            return false;
          }
        })
        .into(mImage);

    // onResume builds the Inquiry instance and then calls handleStatus again, so the status is
    // refreshed once that instance exists.
    handleStatus();

    // Refreshes the status line whenever the upload service finishes a batch; registered in onResume
    // and unregistered in onPause.
    uploadReceiver = new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        runOnUiThread(new Runnable() {
          @Override public void run() {
            handleStatus();
          }
        });
      }
    };
  }

  /**
   * Shows the state of the newest row for this file, and hides the line once that row is uploaded.
   * Sorting by _id descending with limit 1 picks the latest insert: if IMG.jpg has an error row
   * followed by an uploaded row, the line is hidden. With no matching row the line reads
   * photo-not-uploaded. Any exception, such as a missing Inquiry instance or null intent data, is
   * logged and leaves the view as it was.
   */
  private void handleStatus() {
    try {
      // The null check covers a call made before ButterKnife has bound the view.
      if (textViewStatus != null) {
        File file = new File(getIntent().getData().getPath());
        Photo[] result = Inquiry.get(INQUIRY_VIEWER_INSTANCE)
            .select(Photo.class)
            .where("filename = ?", file.getName())
            .limit(1)
            .sort("_id DESC")
            .all();
        if (result != null && result.length > 0) {
          boolean visible = true;
          textViewStatus.setVisibility(View.VISIBLE);
          if (result[0].state == Photo.STATE_UPLOADED) {
            visible = false;
            textViewStatus.setText(getString(R.string.state_uploaded));
          } else if (result[0].state == Photo.STATE_ERROR) {
            textViewStatus.setText(getString(R.string.state_error));
          } else if (result[0].state == Photo.STATE_UPLOADING) {
            textViewStatus.setText(getString(R.string.state_uploading));
          } else if (result[0].state == Photo.STATE_AWAITING_UPLOAD) {
            textViewStatus.setText(getString(R.string.state_awaiting_upload));
          }

          // A state that matches none of the four branches keeps the line visible with its
          // previous text.
          if (visible) {
            textViewStatus.setVisibility(View.VISIBLE);
          } else {
            textViewStatus.setVisibility(View.GONE);
          }
        } else {
          textViewStatus.setVisibility(View.VISIBLE);
          textViewStatus.setText(getString(R.string.photo_not_uploaded));
        }
      }
    } catch (Exception ex) {
      Timber.d(ex);
    }
  }

  @Override protected void onResume() {
    super.onResume();
    // Registered here and unregistered in onPause, so broadcasts are only handled while the
    // activity is in the foreground.
    LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(UploadService.PROCESSING_COMPLETE));
    buildGoogleApiClient();
    try {
      Inquiry.newInstance(this, MainActivity.DB)
          .instanceName(INQUIRY_VIEWER_INSTANCE)
          .databaseVersion(MainActivity.DB_VERSION)
          .build();
    } catch (Exception ex) {
    }
    handleStatus();
  }

  /**
   * A client is created only when none exists and the default destination is Google Drive; connect
   * is then called on the current client. Any exception in this method is discarded.
   */
  private void buildGoogleApiClient() {
    try {
      if (mGoogleApiClient == null && preferencesHelper.getDefaultUploadDestination() == Photo.GOOGLE_DRIVE) {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addApi(Drive.API)
            .addScope(Drive.SCOPE_FILE)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build();
      }

      mGoogleApiClient.connect();
    } catch (Exception ex) {
    }
  }

  @Override protected void onPause() {
    super.onPause();
    // Each onResume registers the receiver and builds a client, so onPause must undo both to keep
    // them balanced.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
    if (mGoogleApiClient != null) {
      mGoogleApiClient.disconnect();
    }

    // The Inquiry instance is released only when the activity is finishing.
    if (this.isFinishing()) {
      Inquiry.destroy(this);
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * Returns false for every item, including the two it handles.
   */
  @Override public boolean onMenuItemClick(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.delete:
        new MaterialDialog.Builder(this)
            .content(R.string.confirm_delete)
            .positiveText(android.R.string.yes)
            .negativeText(android.R.string.cancel)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
              @Override public void onClick(@NonNull MaterialDialog materialDialog, @NonNull DialogAction dialogAction) {
                delete();
              }
            })
            .show();
        break;
      case R.id.upload:
        // A stored default of 0 means no destination has been chosen yet, so the user must pick
        // one first.
        if (preferencesHelper.getDefaultUploadDestination() == 0) {
          new MaterialDialog.Builder(this)
              .title(R.string.select_default_destination)
              .cancelable(false)
              .items(R.array.pref_upload_destination_entries)
              .itemsCallbackSingleChoice(1, new MaterialDialog.ListCallbackSingleChoice() {
                @Override
                public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                  // List positions are zero-based but stored destinations are offset by one:
                  // position 0 is stored as 1.
                  preferencesHelper.setDefaultUploadDestination(which + 1);
                  // Choosing FTP sends the user to settings instead of a folder chooser, since a
                  // server must be set up first.
                  if ((which + 1) == Photo.FTP) {
                    Toast.makeText(ViewerActivity.this, getString(R.string.define_ftp_settings), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(ViewerActivity.this, SettingsActivity.class);
                    startActivity(intent);
                  } else {
                    selectUploadFolder(which + 1);
                  }
                  return true;
                }
              })
              .positiveText(android.R.string.ok)
              .show();
        } else {
          selectUploadFolder(preferencesHelper.getDefaultUploadDestination());
        }
        break;
      default:
        break;
    }
    return false;
  }

  /**
   * Dropbox and FTP open a folder chooser rooted at "/", whose choice comes back in
   * onDropboxFolderSelection or onFolderSelection. Google Drive uploads straight away if a client
   * exists; otherwise it builds one and asks the user to authorise, so a second tap is needed.
   */
  private void selectUploadFolder(int destination) {
    if (destination == Photo.DROPBOX) {
      new DropboxFolderChooserDialog.Builder(this)
          .chooseButton(R.string.save)
          .initialPath("/")
          .show();
    } else if (destination == Photo.FTP) {
      new FTPFolderChooserDialog.Builder(this)
          .chooseButton(R.string.save)
          .initialPath("/")
          .show();
    } else if (destination == Photo.GOOGLE_DRIVE) {
      if (mGoogleApiClient == null) {
        buildGoogleApiClient();
        Toast.makeText(ViewerActivity.this, getString(R.string.drive_please_authorise), Toast.LENGTH_LONG).show();
      } else {
        final File file = new File(getIntent().getData().getPath());
        // The file is decoded into a bitmap here, and the callback below compresses it back to
        // JPEG, so Drive receives a re-encoded copy.
        final Bitmap image = BitmapFactory.decodeFile(getIntent().getData().getPath());

        // newDriveContents runs asynchronously; the work continues in onResult once the contents
        // exist.
        Drive.DriveApi.newDriveContents(mGoogleApiClient)
            .setResultCallback(new ResultCallback<DriveApi.DriveContentsResult>() {
              @Override public void onResult(DriveApi.DriveContentsResult result) {
                if (!result.getStatus().isSuccess()) {
                  Timber.d("Failed to create new contents.");
                  return;
                }
                Timber.d("New contents created.");
                OutputStream outputStream = result.getDriveContents().getOutputStream();
                ByteArrayOutputStream bitmapStream = new ByteArrayOutputStream();
                // The photo is re-encoded at JPEG quality 90 into memory and then written into the
                // Drive contents stream.
                image.compress(Bitmap.CompressFormat.JPEG, 90, bitmapStream);
                try {
                  outputStream.write(bitmapStream.toByteArray());
                } catch (IOException e1) {
                  Timber.d("Unable to write file contents.");
                }

                MetadataChangeSet metadataChangeSet = new MetadataChangeSet.Builder()
                    .setMimeType("image/jpeg")
                    .setTitle(file.getName())
                    .build();

                // The create-file activity lets the user choose a Drive location, titled with the
                // local file name; its result arrives in onActivityResult.
                IntentSender intentSender = Drive.DriveApi
                    .newCreateFileActivityBuilder()
                    .setInitialMetadata(metadataChangeSet)
                    .setInitialDriveContents(result.getDriveContents())
                    .build(mGoogleApiClient);
                try {
                  startIntentSenderForResult(intentSender, REQUEST_CODE_UPLOAD_DRIVE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                  Timber.d("Failed to launch file chooser.");
                }
              }
            });
      }
    }
  }

  /**
   * Inserts a new row instead of updating an existing one, so handleStatus sees it as the newest.
   * The path holds only the chosen folder, and UploadService appends the file name when it
   * uploads. The files and filename arguments are not used.
   */
  @Override public void onFolderSelection(String uploadPath, File[] files, String filename) {
    Photo photo = new Photo(
        getIntent().getData().getPath(),
        new File(getIntent().getData().getPath()).getName(),
        uploadPath,
        Photo.FTP,
        Photo.STATE_AWAITING_UPLOAD
    );
    Inquiry.get(INQUIRY_VIEWER_INSTANCE)
        .insert(Photo.class)
        .values(photo)
        .run();
    // The row must be inserted before the work is enqueued so that it is pending when the job
    // runs.
    UploadJobIntentService.enqueueWork(this, new Intent(this, UploadJobIntentService.class));
    handleStatus();
  }

  /**
   * Same steps as onFolderSelection, but the row is tagged for Dropbox.
   */
  @Override public void onDropboxFolderSelection(String uploadPath, File[] files, String filename) {
    Photo photo = new Photo(
        getIntent().getData().getPath(),
        new File(getIntent().getData().getPath()).getName(),
        uploadPath,
        Photo.DROPBOX,
        Photo.STATE_AWAITING_UPLOAD
    );
    Inquiry.get(INQUIRY_VIEWER_INSTANCE)
        .insert(Photo.class)
        .values(photo)
        .run();
    UploadJobIntentService.enqueueWork(this, new Intent(this, UploadJobIntentService.class));
    handleStatus();
  }

  /**
   * Only the local file is deleted; Photo rows for this file stay in the table. The progress
   * dialog is shown and dismissed within this one call on the UI thread.
   */
  private void delete() {
    final MaterialDialog progress = new MaterialDialog.Builder(ViewerActivity.this)
        .content(R.string.deleting)
        .cancelable(false)
        .progress(true, -1)
        .show();
    File file = new File(getIntent().getData().getPath());
    file.delete();
    progress.dismiss();
    finish();
  }

  /**
   * Bundle.getBoolean returns false when the key is missing, so a result without "uploadFailed" is
   * shown as a success. Only a success refreshes the status line.
   */
  @Override public void onReceiveResult(int resultCode, Bundle resultData) {
    final Boolean uploadFailed = resultData.getBoolean("uploadFailed");
    try {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          if (uploadFailed) {
            Snackbar.make(findViewById(R.id.root), getString(R.string.upload_failed), Snackbar.LENGTH_SHORT).show();
          } else {
            Snackbar.make(findViewById(R.id.root), getString(R.string.upload_success), Snackbar.LENGTH_SHORT).show();
            handleStatus();
          }
        }
      });
    } catch (Exception ex) {
    }
  }

  /**
   * The Drive flow has no queued row, so a row is inserted here as already uploaded, or as an
   * error when the user cancels or creation fails. Its upload path is a fixed "/".
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_CODE_UPLOAD_DRIVE:
        if (resultCode == RESULT_OK) {
          Timber.d("Image successfully saved.");

          Photo photo = new Photo(
              getIntent().getData().getPath(),
              new File(getIntent().getData().getPath()).getName(),
              "/",
              Photo.GOOGLE_DRIVE,
              Photo.STATE_UPLOADED
          );
          Inquiry.get(INQUIRY_VIEWER_INSTANCE)
              .insert(Photo.class)
              .values(photo)
              .run();
        } else {
          Photo photo = new Photo(
              getIntent().getData().getPath(),
              new File(getIntent().getData().getPath()).getName(),
              "/",
              Photo.GOOGLE_DRIVE,
              Photo.STATE_ERROR
          );
          Inquiry.get(INQUIRY_VIEWER_INSTANCE)
              .insert(Photo.class)
              .values(photo)
              .run();
        }

        handleStatus();
        break;
      default:
        // Every other request code, including the resolution code, is passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Without a resolution the user sees the Play services error dialog. Otherwise the resolution
   * flow starts with REQUEST_CODE_RESOLUTION_GOOGLE.
   */
  @Override public void onConnectionFailed(ConnectionResult result) {
    Timber.d("GoogleApiClient connection failed: " + result.toString());
    if (!result.hasResolution()) {
      GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0).show();
      return;
    }

    try {
      result.startResolutionForResult(this, REQUEST_CODE_RESOLUTION_GOOGLE);
    } catch (IntentSender.SendIntentException e) {
      Timber.d("Exception while starting resolution activity", e);
    }
  }

  @Override public void onConnected(Bundle connectionHint) {
    Timber.d("API client connected.");
  }

  @Override public void onConnectionSuspended(int cause) {
    Timber.d("GoogleApiClient connection suspended");
  }
}
