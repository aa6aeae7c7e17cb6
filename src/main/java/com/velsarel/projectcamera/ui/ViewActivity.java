/*
 * Shows the images handed over by the application object as a horizontal pager that snaps one page
 * at a time, opening on the index passed in the launching intent, and lets the user delete the
 * current image or queue it for upload to Dropbox or FTP. An upload goes from the menu through an
 * optional one-time destination choice and an optional file-name prompt to a folder chooser, whose
 * callback writes awaiting-upload Photo rows and starts the upload service. The upload state and
 * destination shown for each image are read back from the database on every resume and each time
 * the service broadcasts that processing is complete. The receiver is registered in onResume and
 * removed in onPause, so it only fires while the screen is visible. Deletions and uploads set
 * RESULT_OK so the calling screen knows its own data is stale.
 */
package com.velsarel.projectcamera.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.inquiry.Inquiry;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.velsarel.projectcamera.ProjectCamera;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.adapter.ViewerPageAdapter;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.dialog.DropboxFolderChooserDialog;
import com.velsarel.projectcamera.dialog.FTPFolderChooserDialog;
import com.velsarel.projectcamera.model.LocalImage;
import com.velsarel.projectcamera.service.UploadJobIntentService;
import com.velsarel.projectcamera.util.PreferencesHelper;
import com.velsarel.projectcamera.util.Util;

import java.io.File;
import java.util.ArrayList;

import timber.log.Timber;

public class ViewActivity extends AppCompatActivity implements FTPFolderChooserDialog.FolderCallback, DropboxFolderChooserDialog.FolderCallback {
    /**
     * Draws one page per entry of images; the upload states are changed on the existing entries,
     * so every refresh ends with notifyDataSetChanged.
     */
    ViewerPageAdapter mAdapter;
    private BroadcastReceiver uploadReceiver;
    /**
     * Adapter positions index straight into this list, and deletion removes entries from it, so
     * the adapter must be notified after any change.
     */
    private ArrayList<LocalImage> images;
    private LinearLayoutManager mLayoutManager;
    private final SnapHelper snapHelper = new PagerSnapHelper();
    private PreferencesHelper preferencesHelper;
    /**
     * Name of the Inquiry instance built in onResume; the folder callbacks insert their rows
     * through it, while refreshStates reads through the main activity's instance.
     */
    String INQUIRY_VIEW_INSTANCE = "INQUIRY_VIEW_INSTANCE";

    @BindView(R.id.coordinatorLayout)
    CoordinatorLayout coordinatorLayout;

    @BindView(R.id.toolbar)
    Toolbar mToolbar;

    @BindView(R.id.viewerRecyclerView)
    RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        ButterKnife.bind(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferencesHelper = PreferencesHelper.getInstance();
        images = ProjectCamera.getInstance().getLocalImagesToViewList();
        // Defaults to the first image when the launching intent carries no position extra.
        int position = getIntent().getIntExtra("position", 0);
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The snap helper settles one page fully in view, and the menu actions pick the current
        // image as the page it snaps to, which also holds while a swipe is still settling.
        snapHelper.attachToRecyclerView(mRecyclerView);

        mAdapter = new ViewerPageAdapter(Glide.with(this), images);
        mRecyclerView.setAdapter(mAdapter);
        // Jumps to the chosen image without animation, so the viewer opens on it instead of on the
        // first page.
        mLayoutManager.scrollToPosition(position);

        // Only forwards to handleStatus; onResume registers it for the service's
        // PROCESSING_COMPLETE broadcast.
        uploadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // handleStatus redraws the adapter, which has to happen on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleStatus();
                    }
                });
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_viewer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes the viewer and returns whatever result has been set so
        // far.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        if (id == R.id.upload) {
            // A stored 0 means no default destination has been chosen yet, so the user picks one
            // first; the pick is saved and also used for this upload.
            if (preferencesHelper.getDefaultUploadDestination() == 0){
                new MaterialDialog.Builder(this)
                        .title(R.string.select_default_destination)
                        .cancelable(false)
                        .items(R.array.pref_upload_destination_entries)
                        .itemsCallbackSingleChoice(1, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                // The list index is stored shifted by one so that 0 keeps meaning
                                // unset: the first entry (which 0) stores 1, and the second,
                                // preselected by the dialog, stores 2.
                                preferencesHelper.setDefaultUploadDestination(which + 1);
                                // FTP needs server settings before a folder can be browsed, so the
                                // settings screen opens instead of a chooser and this image is not
                                // queued in this pass.
                                if (which + 1 == Photo.FTP) {
                                    // if ftp is selected open ftp settings
                                    Toast.makeText(ViewActivity.this, getString(R.string.define_ftp_settings), Toast.LENGTH_LONG).show();
                                    Intent intent = new Intent(ViewActivity.this, SettingsActivity.class);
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
                // A default already exists, so folder selection starts at once for that
                // destination.
                selectUploadFolder(preferencesHelper.getDefaultUploadDestination());
            }
            return true;
        }

        if (id == R.id.delete) {
            // The page and image are captured before the dialog opens, so confirming deletes this
            // image even if the pager moves while the dialog is shown.
            final int position = mLayoutManager.getPosition(snapHelper.findSnapView(mLayoutManager));
            final LocalImage image = images.get(position);
            new MaterialDialog.Builder(this)
                    .content(R.string.confirm_delete)
                    .positiveText(android.R.string.yes)
                    .negativeText(android.R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            try {
                                // The file is removed first, then the media scanner is told so the
                                // system's media index drops it, then the entry leaves the list
                                // and the pages are redrawn.
                                File f = new File(image.getLocalfilepath());
                                f.delete();
                                Util.mediaScannerScanFile(f, ViewActivity.this);
                                images.remove(image);
                                mAdapter.notifyDataSetChanged();
                                // Lets the caller know that an image it listed no longer exists.
                                setResult(RESULT_OK);
                                // With the last image gone there is nothing left to page through,
                                // so the viewer closes.
                                if (images.size() == 0) finish();
                            } catch (Exception e) {
                                // A failure is only logged; if it occurs before the list update,
                                // the entry stays on screen.
                                Timber.d(e);
                            }
                        }
                    })
                    .show();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered while the screen is visible so that service completions refresh the states;
        // onPause removes it again.
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver, new IntentFilter(UploadJobIntentService.PROCESSING_COMPLETE));

        // Failures while creating the instance are ignored.
        try {
            // Builds the named instance that the folder callbacks later insert through.
            Inquiry.newInstance(this, MainActivity.DB)
                    .instanceName(INQUIRY_VIEW_INSTANCE)
                    .databaseVersion(MainActivity.DB_VERSION)
                    .build();
        } catch (Exception e) {
        }
        // States are re-read on every resume so that changes made while the screen was hidden, for
        // example by the upload service, show up.
        refreshStates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here keeps the receiver from calling into the activity while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        // Destroy the Inquiry instances upon closing
        if (isFinishing()) Inquiry.destroy(this);
    }

    private void refreshStates() {
        // For each image the newest Photo row with the same file path (sorted by _id descending,
        // limited to one) supplies the state and destination shown on its page; a lookup that
        // throws is logged and the remaining images are still checked.
        for (LocalImage localImage: images){
            try {
                Photo[] pictures = Inquiry.get(MainActivity.INQUIRY_MAIN_INSTANCE)
                        .select(Photo.class)
                        .where("filepath = ?", localImage.getLocalfilepath())
                        .limit(1)
                        .sort("_id DESC")
                        .all();
                if (pictures != null) {
                    localImage.setUploadState(pictures[0].state);
                    localImage.setDestination(pictures[0].destination);
                }
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        // One redraw after all images have been updated, rather than one per image.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * After an upload change the gallery is told to reload, then the states are refreshed.
     */
    private void handleStatus() {
        setResult(RESULT_OK);
        refreshStates();
    }

    private void selectUploadFolder(int destination){
        // Uses the same snapped-page lookup as delete to decide which image is uploaded.
        final int position = mLayoutManager.getPosition(snapHelper.findSnapView(mLayoutManager));
        final LocalImage image = images.get(position);
        final File file = new File(image.getLocalfilepath());

        // Only Dropbox and FTP are handled; any other destination value opens nothing.
        if (destination == Photo.DROPBOX) {
            // With the prompt on, the user edits a name prefilled with the file's own name and may
            // not leave it empty; without it no name is passed, the chooser callback receives null
            // and the file's own name is used.
            if (preferencesHelper.promptFileName()) {
                new MaterialDialog.Builder(this)
                        .title(R.string.enter_file_name)
                        .positiveText(android.R.string.ok)
                        .input(getString(R.string.enter_file_name), file.getName(), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                // Only logs; the name actually used is read from the input field
                                // in onAny once OK is pressed.
                                Timber.d(input.toString());
                            }
                        })
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Any way of closing the prompt other than OK queues nothing.
                                if (which.equals(DialogAction.POSITIVE)) {
                                    Timber.d(dialog.getInputEditText().getText().toString());
                                    new DropboxFolderChooserDialog.Builder(ViewActivity.this)
                                            .chooseButton(R.string.save)
                                            .initialPath("/")
                                            .files(new File[]{file})
                                            .filename(dialog.getInputEditText().getText().toString())
                                            .show();
                                }
                            }
                        })
                        .show();
            } else {
                new DropboxFolderChooserDialog.Builder(this)
                        .chooseButton(R.string.save)
                        .initialPath("/")
                        .files(new File[]{file})
                        .show();
            }
        } else if (destination == Photo.FTP) {
            // Same flow as the Dropbox branch, ending in the FTP folder chooser instead.
            if (preferencesHelper.promptFileName()){
                new MaterialDialog.Builder(this)
                        .title(R.string.enter_file_name)
                        .positiveText(android.R.string.ok)
                        .input(getString(R.string.enter_file_name), file.getName(), false, new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                Timber.d(input.toString());
                            }
                        })
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which.equals(DialogAction.POSITIVE)){
                                    Timber.d(dialog.getInputEditText().getText().toString());
                                    new FTPFolderChooserDialog.Builder(ViewActivity.this)
                                            .chooseButton(R.string.save)
                                            .initialPath("/")
                                            .files(new File[]{file})
                                            .filename(dialog.getInputEditText().getText().toString())
                                            .show();
                                }
                            }
                        })
                        .show();
            } else {
                new FTPFolderChooserDialog.Builder(this)
                        .chooseButton(R.string.save)
                        .initialPath("/")
                        .files(new File[]{file})
                        .show();
            }
        }


    }

    /**
     * Called by the FTP folder chooser: one awaiting-upload row per file goes into the view
     * instance with the chosen folder and the custom name if one was given, then the upload
     * service is started and the states are refreshed.
     */
    @Override
    public void onFolderSelection(String folder, File[] files, String filename) {
        for (File file : files) {
            Photo photo;
            if (filename != null) {
                photo = new Photo(file.getPath(), filename, folder, Photo.FTP, Photo.STATE_AWAITING_UPLOAD);
            } else {
                photo = new Photo(file.getPath(), file.getName(), folder, Photo.FTP, Photo.STATE_AWAITING_UPLOAD);
            }
            // Every row is written before the service is enqueued below.
            Inquiry.get(INQUIRY_VIEW_INSTANCE)
                    .insert(Photo.class)
                    .values(photo)
                    .run();
        }
        // The intent carries no extras; the service is only asked to start, and the later
        // PROCESSING_COMPLETE broadcast triggers another refresh through the receiver.
        UploadJobIntentService.enqueueWork(ViewActivity.this, new Intent(ViewActivity.this, UploadJobIntentService.class));
        handleStatus();
    }

    /**
     * Called by the Dropbox folder chooser; works like onFolderSelection but stores the rows with
     * the Dropbox destination.
     */
    @Override
    public void onDropboxFolderSelection(String folder, File[] files, String filename) {
        for (File file : files) {
            Photo photo;
            if (filename != null) {
                photo = new Photo(file.getPath(), filename, folder, Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD);
            } else {
                photo = new Photo(file.getPath(), file.getName(), folder, Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD);
            }
            Inquiry.get(INQUIRY_VIEW_INSTANCE)
                    .insert(Photo.class)
                    .values(photo)
                    .run();
        }
        UploadJobIntentService.enqueueWork(ViewActivity.this, new Intent(ViewActivity.this, UploadJobIntentService.class));
        handleStatus();
    }
}
