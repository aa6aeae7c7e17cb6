/*
 * Runs the main gallery screen: it loads local images in the background, sorts them, and
 * interleaves date-header rows into one shared list that a grid adapter draws. From there the user
 * can open an image, multi-select images to delete or upload, or launch the still camera. Photos
 * taken after a camera launch are found by a time window on their last-modified stamp and handed
 * to handleNewPhoto, which asks for a name and a Dropbox or FTP folder. The folder callbacks then
 * store Photo rows awaiting upload and queue UploadJobIntentService. Local broadcasts from the
 * upload service trigger refetches, and an inexact repeating alarm drives background uploads. The
 * image list and the last camera-request time survive recreation through a tagged DataFragment and
 * the saved-state bundle.
 */
package com.velsarel.projectcamera.ui;

import android.Manifest;
import android.app.AlarmManager;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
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
import com.velsarel.projectcamera.adapter.GalleryAdapter;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.dialog.AboutDialog;
import com.velsarel.projectcamera.dialog.ChangelogDialog;
import com.velsarel.projectcamera.dialog.DropboxFolderChooserDialog;
import com.velsarel.projectcamera.dialog.FTPFolderChooserDialog;
import com.velsarel.projectcamera.model.LocalImage;
import com.velsarel.projectcamera.receiver.UploaderAlarmReceiver;
import com.velsarel.projectcamera.service.UploadJobIntentService;
import com.velsarel.projectcamera.util.DataFragment;
import com.velsarel.projectcamera.util.DeleteDuplicateImage;
import com.velsarel.projectcamera.util.FetchLocalImages;
import com.velsarel.projectcamera.util.FetchLocalImagesListener;
import com.velsarel.projectcamera.util.PreferencesHelper;
import com.velsarel.projectcamera.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class MainActivity extends AppCompatActivity implements
                                                        FTPFolderChooserDialog.FolderCallback,
                                                        DropboxFolderChooserDialog.FolderCallback,
                                                        ActionMode.Callback
{
    /**
     * Request code for ViewActivity; onActivityResult refetches the gallery when that screen
     * returns RESULT_OK.
     */
    public static final int RC_VIEWER_REQUEST = 700;
    /**
     * Request code for the still-camera launch; its result starts the time-window search for new
     * photos in onActivityResult.
     */
    private static final int RC_ACTION_STILL_IMAGE_CAMERA = 701;
    /**
     * Passed to Inquiry in onResume as the database version, together with the DB name and the
     * INQUIRY_MAIN_INSTANCE instance name that the folder callbacks later use to insert Photo
     * rows.
     */
    public static int DB_VERSION = 5;
    public static String DB = "projectcameradb";
    public static String INQUIRY_MAIN_INSTANCE = "maininstance";
    /**
     * Local broadcast action; uploadReceiver answers it with a refetch of the gallery.
     */
    public static String FETCH_IMAGES = "FETCH_IMAGES";
    private static final String PROVIDER_AUTHORITY = "com.velsarel.projectcamera.provider";
    /**
     * Both request codes go to the permission request, and onRequestPermissionsResult accepts
     * either one, but it loads the gallery only when the code equals
     * REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES.
     */
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS_CAMERA = 99;
    public static final int REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES = 99;
    PreferencesHelper preferencesHelper;
    /**
     * Bundle key holding LAST_STILL_CAMERA_REQUEST as epoch milliseconds.
     */
    static final String STATE_LAST_STILL_CAMERA_REQUEST = "lastStillCameraRequest";
    /**
     * Path of the latest photo reported by a NEW_PHOTO_TAKEN broadcast; it is kept in the
     * DataFragment across recreation and is media-scanned by handleNewPhoto when fromCamera is
     * true.
     */
    private String mImageFileLocation = "";
    private GalleryAdapter mImageAdapter;
    /**
     * The same list object is shared with the DataFragment and the adapter; sortCombineImages
     * clears and refills it in place rather than replacing it.
     */
    private ArrayList<LocalImage> images;
    private SharedPreferences prefs;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    @BindView(R.id.coordinatorLayout) CoordinatorLayout coordinatorLayout;
    @BindView(R.id.drawer_layout) DrawerLayout mDrawerLayout;
    @BindView(R.id.galleryRecyclerView) RecyclerView mRecyclerView;
    @BindView(R.id.navigation_view) NavigationView mNavigationView;
    @BindView(R.id.fab) FloatingActionButton fab;
    @BindView(R.id.toolbar) Toolbar mToolbar;
    @BindView(R.id.swipeContainer) SwipeRefreshLayout mSwipeContainer;
    private DataFragment dataFragment;
    private ActionBarDrawerToggle mDrawerToggle;
    private GridLayoutManager mLayoutManager;
    /**
     * Time the camera was last launched, used as the lower bound of the new-photo window in
     * onActivityResult; it is null until a launch or a restore from saved state.
     */
    private Date LAST_STILL_CAMERA_REQUEST;
    private String DATA_FRAGMENT = "DATA_FRAGMENT";
    private ActionMode actionMode;
    /**
     * True while an action mode is open; taps then toggle selection instead of opening the viewer.
     */
    private boolean isMultiSelect = false;
    /**
     * Holds image ids, not adapter positions; the ids are the 1-based numbers that
     * sortCombineImages assigns to image rows.
     */
    private List<Integer> selectedImages = new ArrayList<>();

    /**
     * Binds the views, restores state, wires the camera button, drawer, grid, swipe refresh and
     * preference listener, and schedules the uploader. It then either restores the grid scroll
     * position, loads images, or asks for permissions.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(mToolbar);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        preferencesHelper = PreferencesHelper.getInstance();
        // A stored value of 0 or an absent key leaves the field null, so the first camera result
        // after a fresh start has no lower bound set from this bundle.
        if (savedInstanceState!=null && savedInstanceState.getLong(STATE_LAST_STILL_CAMERA_REQUEST)>0){
            LAST_STILL_CAMERA_REQUEST = new Date(savedInstanceState.getLong(STATE_LAST_STILL_CAMERA_REQUEST));
        }

        FragmentManager fm = getFragmentManager();
        // Looking the fragment up by tag lets a recreated activity get back the image list and
        // photo path that onSaveInstanceState placed in it.
        dataFragment = (DataFragment)fm.findFragmentByTag(DATA_FRAGMENT);
        if (dataFragment==null) {
            // add the fragment
            dataFragment = new DataFragment();
            fm.beginTransaction().add(dataFragment, DATA_FRAGMENT).commit();
            // Both branches read the list and path from the fragment, so a new fragment supplies
            // whatever its defaults are.
            images=dataFragment.getImages();
            mImageFileLocation=dataFragment.getImageFilePath();
        } else {
            images=dataFragment.getImages();
            mImageFileLocation=dataFragment.getImageFilePath();
        }

        // Tap and long press both go through launchStillCamera, which first asks for an upload
        // destination if none is set.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                launchStillCamera();
            }
        });
        // long click fab i.e. quick camera access
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                launchStillCamera();
                return true;
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close){
            @Override public void onDrawerClosed(View drawerView)
            {
                // Code here will be triggered once the drawer closes as we don't want anything to happen so we leave this blank
                super.onDrawerClosed(drawerView);
            }
            @Override public void onDrawerOpened(View drawerView) {
                // Code here will be triggered once the drawer open as we don't want anything to happen so we leave this blank
                super.onDrawerOpened(drawerView);
            }
        };
        // Setup drawer view
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mNavigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        // Exceptions from action-bar setup are swallowed, so a missing action bar leaves the home
        // button off without stopping onCreate.
        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        } catch (Exception e){
        }

        //setup the recyclerview
        mImageAdapter = new GalleryAdapter(Glide.with(this), images, new GalleryAdapter.ClickListener() {
            // Opens the viewer on the tapped image. The viewer gets a list that holds only image
            // rows, so the adapter position has to be translated into an index within that list.
            @Override public void onClick(View view, final int position) {
                if (!isMultiSelect) {
                    try {
                        LocalImage localImage = images.get(position);
                        int actualPosition = 0;
                        ArrayList<LocalImage> actualList = new ArrayList<>();
                        // Example: rows [header, A, B, header, C] with a tap at position 4 (C).
                        // The filtered list becomes [A, B, C], and C matches when the list size is
                        // 3, so 2 is passed. If no path matches, actualPosition stays 0 and -1 is
                        // passed.
                        for (LocalImage img : images) {
                            // type 1 is an image, type 0 a date header
                            if (img.getType() == 1) {
                                actualList.add(img);
                                if (img.getLocalfilepath() != null && img.getLocalfilepath().equals(localImage.getLocalfilepath())) {
                                    actualPosition = actualList.size();
                                }
                            }
                        }

                        Intent intent = new Intent(MainActivity.this, ViewActivity.class);
                        // The filtered list travels through the ProjectCamera singleton rather
                        // than the intent, and only the index goes in the extras.
                        ProjectCamera.getInstance().setLocalImagesToViewList(actualList);
                        intent.putExtra("position", actualPosition - 1);

                        startActivityForResult(intent, RC_VIEWER_REQUEST);
                    } catch (Exception e) {
                        Timber.d(e);
                    }
                } else {
                    multiSelect(position);
                }
            }

            // A long press starts a fresh selection only when none is open. Further long presses
            // just toggle, like a tap.
            @Override public void onLongClick(View view, final int position) {
                if (!isMultiSelect){
                    selectedImages = new ArrayList<>();
                    isMultiSelect = true;

                    if (actionMode == null) {
                        // Passing this activity makes its ActionMode.Callback methods drive the
                        // contextual bar.
                        actionMode = startSupportActionMode(MainActivity.this);
                    }
                }
                multiSelect(position);
            }
        });
        final int totalWidth = getResources().getInteger(R.integer.grid_width);
        mLayoutManager = new GridLayoutManager(this, totalWidth);
        // Example with grid_width 3: a header row takes all 3 cells and each image takes 1. Any
        // other view type returns -1.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override public int getSpanSize(int position) {
                switch (mImageAdapter.getItemViewType(position)) {
                    case 0:
                        // header spans the full row
                        return totalWidth;
                    case 1:
                        return 1;
                    default:
                        return -1;
                }
            }
        });

        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.setAdapter(mImageAdapter);
        mSwipeContainer.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.colorPrimaryDark);
        // Pull-to-refresh reloads from storage; fetch stops the spinner again only after loading
        // completes.
        mSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                fetch();
            }
        });

        // setup the shared preferences listener
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener(){
            @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Toggling the Wi-Fi-only setting queues the upload service so that pending
                // uploads are re-evaluated at once.
                if (key.contentEquals("upload_over_wifi_only")){
                    UploadJobIntentService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, UploadJobIntentService.class));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);

        // setup the background uploader
        setupBackgroundUploader();

        // help & changelog
        if (preferencesHelper.showChangelog()){
            try {
                ChangelogDialog.create().show(getFragmentManager(), "changelog");
            } catch (Exception e){
            }
        }
        preferencesHelper.setInstalledVersion();
        Util.checkPlayServicesResolve(this, true);

        // start with photo
        Boolean startWithPhoto = getIntent().getBooleanExtra("takephoto", false);
        // Only on a fresh create, so a rotation after a "takephoto" launch does not open the
        // camera a second time.
        if (startWithPhoto && savedInstanceState == null) {
            // launch the camera
            launchStillCamera();
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // On recreation with a non-empty list, the images already came back through the
            // DataFragment, so only the scroll position is restored and no refetch is done.
            if (savedInstanceState != null && images.size()!=0) {
                Parcelable layoutState = savedInstanceState.getParcelable("LAYOUT_MANAGER_STATE");
                mLayoutManager.onRestoreInstanceState(layoutState);
            } else {
                fetch();
            }
        } else {
            // ask for permissions
            checkAndRequestPermissions(REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES);
        }

        // setFirstLaunch is called after this check, so the check sees the flag as it was before
        // this launch, and the notice flag ensures it is shown once.
        if (!preferencesHelper.isFirstLaunch()){
            // check commercial use
            if (!preferencesHelper.hasCommercialNoticeBeenShown()){
                showCommercialUseDialog();
                preferencesHelper.setCommercialNoticeShown(true);
            }
        }
        preferencesHelper.setFirstLaunch();
    }

    @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.menu_gallery_select, menu);
        return true;
    }

    /**
     * Returning false tells the framework the menu needs no update after creation.
     */
    @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    /**
     * Resolves the selected ids to files by scanning the image list, then runs the chosen action.
     * A path that fails to build a File is logged and skipped.
     */
    @Override public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
        File[] fileList;
        List<File> singleFileList = new ArrayList<>();
        for (Integer imageId : selectedImages) {
            try {
                for (LocalImage image : images) {
                    if (image.getId() == imageId) {
                        File file = new File(image.getLocalfilepath());
                        singleFileList.add(file);
                    }
                }
            } catch (Exception e) {
                Timber.d(e);
            }
        }
        fileList = singleFileList.toArray(new File[singleFileList.size()]);

        switch (item.getItemId()) {
            // Deletion waits for confirmation; the upload case below proceeds without asking.
            case R.id.action_delete:
                new MaterialDialog.Builder(this)
                .content(R.string.confirm_delete_multiple)
                .positiveText(android.R.string.yes)
                .negativeText(android.R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The loop runs before mode.finish(), because finishing calls
                        // onDestroyActionMode, which replaces selectedImages with an empty list.
                        for (Integer imageId : selectedImages) {
                            try {
                                for (LocalImage image : images) {
                                    if (image.getId() == imageId) {
                                        File file = new File(image.getLocalfilepath());
                                        file.delete();
                                        // Scanning the now-missing file lets the system media
                                        // index drop its entry, so the refetch below no longer
                                        // lists it.
                                        Util.mediaScannerScanFile(file, MainActivity.this);
                                    }
                                }
                            } catch (Exception e) {
                                Timber.d(e);
                            }
                        }
                        mode.finish();
                        fetch();
                    }
                })
                .show();
                return true;
                
            case R.id.action_upload:
                // fromCamera is false here, so no duplicate check or media scan runs, and
                // handleNewPhoto refetches the gallery.
                handleNewPhoto(false, fileList);
                return true;
        }
        
        return false;
    }

    /**
     * Clears every piece of selection state, including the adapter highlights, so the next long
     * press starts from nothing.
     */
    @Override public void onDestroyActionMode(ActionMode mode) {
        actionMode = null;
        isMultiSelect = false;
        selectedImages = new ArrayList<>();
        mImageAdapter.setSelectedImages(new ArrayList<>());
    }

    /**
     * Toggles the id of the image at this position. It does nothing when there is no open action
     * mode or no item at the position. Example: after selecting ids 2 and 5 the title reads "2";
     * tapping 5 again makes it "1"; removing the last id empties the title and closes the mode.
     */
    private void multiSelect(int position){
        LocalImage image = mImageAdapter.getItem(position);
        if (image!=null && actionMode != null) {
            if (selectedImages.contains(image.getId())) {
                // Integer.valueOf forces remove(Object); a plain int would call remove(index) and
                // drop the wrong entry or throw.
                selectedImages.remove(Integer.valueOf(image.getId()));
            } else {
                selectedImages.add(image.getId());
            }

            if (selectedImages.size() > 0) {
                actionMode.setTitle(String.valueOf(selectedImages.size()));
            } else {
                actionMode.setTitle("");
                actionMode.finish();
            }

            mImageAdapter.setSelectedImages(selectedImages);
        }
    }
    
    /**
     * When hardware-button override is on, abortBroadcast stops lower-priority receivers of an
     * ordered broadcast from also handling the button, and the app camera opens instead.
     */
    public class CameraButtonReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (preferencesHelper.overrideHardwareCameraButton()) {
                abortBroadcast();
                launchStillCamera();
            }
        }
    }

    /**
     * With the override on, both the camera key and the half-press focus key open the camera and
     * are consumed; otherwise the keys fall through to the default handling.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (preferencesHelper.overrideHardwareCameraButton() && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_CAMERA) {
                launchStillCamera();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
                launchStillCamera();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds the named Inquiry database instance that the folder callbacks insert into, ignoring
     * any build error, and registers uploadReceiver for its three local actions.
     */
    @Override protected void onResume() {
        super.onResume();
        try {
            Inquiry.newInstance(this, DB)
                .instanceName(INQUIRY_MAIN_INSTANCE)
                .databaseVersion(DB_VERSION)
                .build();
        } catch (Exception e){
        }

        // One receiver serves all three actions, so the single unregisterReceiver in onDestroy
        // removes it for every filter; the one here drops the last resume's, so none doubles.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
            new IntentFilter(UploadJobIntentService.PROCESSING_COMPLETE)
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
            new IntentFilter(UploadJobIntentService.NEW_PHOTO_TAKEN)
        );

        LocalBroadcastManager.getInstance(this).registerReceiver(uploadReceiver,
            new IntentFilter(FETCH_IMAGES)
        );
    }

    /**
     * Handles a "takephoto" request that reaches an already running instance, where onCreate does
     * not run again.
     */
    @Override protected void onNewIntent(Intent intent) {
        Boolean startWithPhoto = intent.getBooleanExtra("takephoto", false);
        if (startWithPhoto) {
            // launch the camera
            launchStillCamera();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        Timber.d("onPause()");
        // The Inquiry instance is torn down only when the activity is really finishing; onResume
        // rebuilds it on the next start.
        if (isFinishing()) {
            Inquiry.destroy(this);
        }
    }

    @Override public void onDestroy(){
        super.onDestroy();
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(uploadReceiver);
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    /**
     * Hands the path and list to the DataFragment so a later onCreate can read them back, and
     * stores the camera-request time and grid scroll state in the bundle.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        Timber.d("onSaveInstanceState()");
        // save the data fragment
        if (dataFragment!=null){
            dataFragment.setImageFilePath(mImageFileLocation);
            dataFragment.setImages(images);
        }

        // save the camera request date
        if (LAST_STILL_CAMERA_REQUEST!=null) {
            outState.putLong(STATE_LAST_STILL_CAMERA_REQUEST, LAST_STILL_CAMERA_REQUEST.getTime());
        }
        // save the layout state
        outState.putParcelable("LAYOUT_MANAGER_STATE", mLayoutManager.onSaveInstanceState());
        super.onSaveInstanceState(outState);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets first claim on the home button; settings is the only other item
        // handled here.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (item.getItemId() == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each branch ends by closing the drawer, including the settings and help items, so the drawer
     * is shut when the user returns.
     */
    NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener
         = new NavigationView.OnNavigationItemSelectedListener() {
        @Override public boolean onNavigationItemSelected(MenuItem menuItem) {
            int id = menuItem.getItemId();
            if (id == R.id.drawer_view){
                mDrawerLayout.closeDrawers();
            } else if (id == R.id.drawer_take_photo){
                launchStillCamera();
            } else if (id == R.id.drawer_settings) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            } else if (id == R.id.drawer_help) {
                AboutDialog.show(MainActivity.this);
            } else if (id == R.id.drawer_commercial) {
                showCommercialUseDialog();
            } else if (id == R.id.drawer_force_upload) {
                UploadJobIntentService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, UploadJobIntentService.class));
                Snackbar.make(coordinatorLayout, getString(R.string.starting_upload_service), Snackbar.LENGTH_SHORT).show();
            }
            mDrawerLayout.closeDrawers();
            return true;
        }
    };

    /**
     * Asks for a default destination the first time the camera is requested. The dialog cannot be
     * cancelled, so the user must pick an entry.
     */
    private void handleFirstPhotoClick(){
        // ask the user to pick a default upload destination
        new MaterialDialog.Builder(this)
        .title(R.string.select_default_destination)
        .cancelable(false)
        .items(R.array.pref_upload_destination_entries)
        .itemsCallbackSingleChoice(0, new MaterialDialog.ListCallbackSingleChoice(){
            @Override
            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                // The list index is 0-based but is stored plus one, so 0 keeps meaning "not
                // chosen" for launchStillCamera. Picking the first entry, for example, stores 1.
                preferencesHelper.setDefaultUploadDestination(which + 1);
                // if FTP selected startup the settings activity with a note to define the settings
                if (which + 1 == Photo.FTP) {
                    Toast.makeText(MainActivity.this, getString(R.string.define_ftp_settings), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(intent);
                } else if (which + 1 == Photo.DROPBOX) {
                    // launch the camera
                    launchStillCamera();
                }
                return true;
            }
        })
        .positiveText(android.R.string.ok)
        .show();
    }
    
    /**
     * Opens the destination chooser while no destination is stored. Otherwise it records the
     * launch time for the new-photo window and starts the still-camera app.
     */
    private void launchStillCamera() {
        if (preferencesHelper.getDefaultUploadDestination() == 0) {
            handleFirstPhotoClick();
        } else {
            LAST_STILL_CAMERA_REQUEST = Calendar.getInstance().getTime();
            Intent intentTakePicture = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            // The still-camera action lets the user take several shots; the toast tells them to
            // press back to return, which triggers onActivityResult.
            startActivityForResult(intentTakePicture, RC_ACTION_STILL_IMAGE_CAMERA);
            Toast.makeText(this, R.string.multi_capture_back_notice, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Requests only the missing permissions among camera and storage. It returns true when both
     * are already granted, and false once a request has been made.
     */
    private boolean checkAndRequestPermissions(int requestCode) {
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA);
        }
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    requestCode);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Both storage permissions are seeded as granted, so any permission absent from this
        // result counts as granted. Only the storage entries decide the outcome; the camera result
        // is not checked.
        Map<String, Integer> perms = new HashMap<>();
        // Initialize the map with both permissions
        perms.put(Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        if ((requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES || requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS_CAMERA)
            && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                perms.put(permissions[i], grantResults[i]);
            }
            if (perms.get(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES) {
                    fetch();
                }
            } else {
                // A denial shows an indefinite snackbar whose action either asks again or, when
                // the system will no longer show the dialog, opens this app's details in system
                // settings.
                final int rc = requestCode;
                Snackbar snackbar = Snackbar.make(coordinatorLayout,
                    getResources().getString(R.string.denied_storage),
                    Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(getResources().getString(R.string.fix), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // shouldShowRequestPermissionRationale returns false after "don't ask
                        // again", and in that case only the settings screen can grant the
                        // permission.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            checkAndRequestPermissions(rc);
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", MainActivity.this.getPackageName(), null);
                            intent.setData(uri);
                            MainActivity.this.startActivity(intent);
                        }
                    }
                });
                snackbar.show();
            }
        }
    }

    /**
     * A viewer result of RESULT_OK refetches the gallery. A camera result, whatever its result
     * code, searches storage for files written since the launch.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_VIEWER_REQUEST && resultCode == RESULT_OK){
            // a deleted result
            // refresh
            fetch();
        } else if (requestCode == RC_ACTION_STILL_IMAGE_CAMERA) {
            // The upper bound of the window is the moment the camera returns. Example: launched at
            // t=1000 ms and returned at t=5000 ms, a file modified at 3000 ms is taken, while one
            // at 900 ms is not. Both bounds are strict.
            Date stillCameraCaptureStarted = Calendar.getInstance().getTime();
            // refresh
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                // for a still camera request we fetch all new files that were added to the directory
                FetchLocalImagesListener localImagesListener = new FetchLocalImagesListener() {
                    @Override public void onFetchComplete(List<LocalImage> fetchedImages) {
                        List<File> fileList = new ArrayList<File>();
                        for (LocalImage image : fetchedImages) {
                            // LAST_STILL_CAMERA_REQUEST is read when the fetch completes, not when
                            // it starts, so a camera launch in between would move the lower bound.
                            if (image.getLastModified().before(stillCameraCaptureStarted) && (image.getLastModified().after(LAST_STILL_CAMERA_REQUEST))) {
                                File file = new File(image.getLocalfilepath());
                                fileList.add(file);
                            }
                        }
                        // No matching files means no destination dialog at all.
                        if (fileList.size() > 0) {
                            File[] files = fileList.toArray(new File[fileList.size()]);
                            handleNewPhoto(false, files);
                        }
                    }
                };
                FetchLocalImages fetchLocalImages = new FetchLocalImages(this, localImagesListener);
                fetchLocalImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Optionally runs a duplicate check on the first file, then opens the destination-specific
     * naming and folder dialogs. It refetches the gallery unless the duplicate check is running,
     * and media-scans the last reported photo when fromCamera is true.
     */
    private void handleNewPhoto(boolean fromCamera, File[] actualFiles) {
        boolean didDuplicateCheck = false;
        if (fromCamera && preferencesHelper.duplicateImageDeletion()) {
            // do a duplicate check
            new DeleteDuplicateImage(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actualFiles[0].getPath());
            didDuplicateCheck = true;
        }

        // get the uploader handler
        if (preferencesHelper.getDefaultUploadDestination() == Photo.DROPBOX) {
            // The name prompt appears only for a single file and only when the preference asks for
            // it. Several files keep their own names.
            if (actualFiles.length == 1 && preferencesHelper.promptFileName()){
                // single upload
                new MaterialDialog.Builder(this).title(R.string.enter_file_name)
                        .positiveText(android.R.string.ok)
                        .input(getString(R.string.enter_file_name), actualFiles[0].getName(), false, new MaterialDialog.InputCallback() {
                            @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                Timber.d(input.toString());
                            }
                        })
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // onAny fires for every button, so the folder chooser opens only
                                // for the positive one, carrying the typed name.
                                if (which.equals(DialogAction.POSITIVE)) {
                                    Timber.d(dialog.getInputEditText().getText().toString());
                                    new DropboxFolderChooserDialog.Builder(MainActivity.this)
                                            .chooseButton(R.string.save).initialPath("/")
                                            .files(actualFiles)
                                            .filename(dialog.getInputEditText().getText().toString())
                                            .show();
                                }
                            }
                        })
                        .show();
            } else {
                // pick a folder, keeping the original file names
                new DropboxFolderChooserDialog.Builder(this)
                        .chooseButton(R.string.save).initialPath("/")
                        .files(actualFiles)
                        .show();
            }
        } else if (preferencesHelper.getDefaultUploadDestination() == Photo.FTP) {
            if (actualFiles.length == 1 && preferencesHelper.promptFileName()){
                // single upload
                new MaterialDialog.Builder(this).title(R.string.enter_file_name)
                        .positiveText(android.R.string.ok)
                        .input(getString(R.string.enter_file_name), actualFiles[0].getName(), false, new MaterialDialog.InputCallback() {
                            @Override public void onInput(@NonNull MaterialDialog dialog, CharSequence input) {
                                Timber.d(input.toString());
                            }
                        })
                        .onAny(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (which.equals(DialogAction.POSITIVE)) {
                                    Timber.d(dialog.getInputEditText().getText().toString());
                                    new FTPFolderChooserDialog.Builder(MainActivity.this)
                                            .chooseButton(R.string.save).initialPath("/")
                                            .files(actualFiles)
                                            .filename(dialog.getInputEditText().getText().toString())
                                            .show();
                                }
                            }
                        })
                        .show();
            } else {
                new FTPFolderChooserDialog.Builder(this)
                        .chooseButton(R.string.save).initialPath("/")
                        .files(actualFiles)
                        .show();
            }
        }

        // refresh the gallery unless a duplicate check is running
        if (!didDuplicateCheck){
            fetch();
        }

        // must scan in the file for the image gallery
        if (fromCamera) {
            // mImageFileLocation comes from the last NEW_PHOTO_TAKEN broadcast, not from
            // actualFiles.
            Util.mediaScannerScanFile(new File(mImageFileLocation), this);
        }
    }

    /**
     * Queues one Photo row per file for the FTP destination in the chosen folder. A non-null
     * filename replaces each file's own name, which matters in the single-file prompt case.
     */
    @Override public void onFolderSelection(String location, File[] files, String filename) {
        // handle folder choice
        if (files.length > 0) {
            for (File file : files) {
                Photo photo;
                if (filename!=null){
                    photo = new Photo(file.getPath(), filename, location, Photo.FTP, Photo.STATE_AWAITING_UPLOAD);
                } else {
                    photo = new Photo(file.getPath(), file.getName(), location, Photo.FTP, Photo.STATE_AWAITING_UPLOAD);
                }
                Inquiry.get(INQUIRY_MAIN_INSTANCE).insert(Photo.class).values(photo).run();
            }
        }

        // Finishing the action mode clears any selection that led to this upload.
        if (actionMode!=null){
            actionMode.finish();
        }

        // trigger the upload service
        UploadJobIntentService.enqueueWork(this, new Intent(this, UploadJobIntentService.class));
    }


    /**
     * Same flow as onFolderSelection but records Dropbox as the destination.
     */
    @Override public void onDropboxFolderSelection(String location, File[] files, String filename) {
        if (files.length > 0) {
            // handle folder choice
            for (File file : files) {
                Photo photo;
                if (filename!=null){
                    photo = new Photo(file.getPath(), filename, location, Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD);
                } else {
                    photo = new Photo(file.getPath(), file.getName(), location, Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD);
                }
                Inquiry.get(INQUIRY_MAIN_INSTANCE).insert(Photo.class).values(photo).run();
            }
        }

        if (actionMode!=null){
            actionMode.finish();
        }

        // trigger the upload service
        UploadJobIntentService.enqueueWork(this, new Intent(this, UploadJobIntentService.class));
    }

    /**
     * Finishing any open action mode comes first because the refetch renumbers image ids, which
     * would leave old selections pointing at other images.
     */
    private void fetch(){
        if (actionMode!=null){
            actionMode.finish();
        }

        // Without storage permission nothing loads and the refresh spinner is not started.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            return;
        }

        if (mSwipeContainer!=null) {
            mSwipeContainer.setRefreshing(true);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            FetchLocalImagesListener localImagesListener = new FetchLocalImagesListener() {
                // Loading runs on the thread pool, and its result goes to sortCombineImages, which
                // stops the spinner and redraws the grid.
                @Override public void onFetchComplete(List<LocalImage> fetchedImages) {
                    sortCombineImages(fetchedImages);
                }
            };
            FetchLocalImages fetchLocalImages = new FetchLocalImages(this, localImagesListener);
            fetchLocalImages.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Each handler is posted with runOnUiThread so that list and field updates happen on the main
     * thread.
     */
    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, final Intent intent) {
            // The service announces a new photo's path here; it is kept for the media scan in
            // handleNewPhoto.
            if (intent.getAction().equals(UploadJobIntentService.NEW_PHOTO_TAKEN)){
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        mImageFileLocation = intent.getStringExtra("path");
                    }
                });
            } else if (intent.getAction().equals(UploadJobIntentService.PROCESSING_COMPLETE)) {
                runOnUiThread(new Runnable() { @Override public void run() {
                    fetch();
                }});
            } else if (intent.getAction().equals(FETCH_IMAGES)){
                runOnUiThread(new Runnable() { @Override public void run() {
                    fetch();
                }});
            }
        }
    };

    /**
     * Replaces the shared list with the fetched images in reverse natural order, inserts a type-0
     * header row whenever the tidy timestamp differs from the previous image's, and numbers the
     * image rows from 1.
     */
    private void sortCombineImages(List<LocalImage> fetchedImages) {
        images.clear();
        images.addAll(fetchedImages);

        // sort the images in reverse order
        if (images.size() > 0 && fetchedImages.size() > 0){
            Collections.sort(images, Collections.<LocalImage>reverseOrder());
        }

        // loop thru the images and insert headers
        List<LocalImage> combinedImagesList = new ArrayList<>();
        String lastHeader = "";
        int index = 0;
        // Example: timestamps X, X, Y give [header X, image id 1, image id 2, header Y, image id
        // 3]. Header rows get no id from this loop.
        for (LocalImage image : images) {
            String header = image.getTidyTimestamp();
            if (!lastHeader.contentEquals(header)) {
                LocalImage newHeader = new LocalImage();
                newHeader.setTidyTimestamp(header);
                newHeader.setType(0);
                combinedImagesList.add(newHeader);
            }
            index += 1;
            image.setId(index);
            combinedImagesList.add(image);
            lastHeader = header;
        }
        // The list is refilled in place because the adapter and the DataFragment hold this same
        // object; notifyDataSetChanged then redraws it.
        images.clear();
        images.addAll(combinedImagesList);

        if (mSwipeContainer!=null) {
            mSwipeContainer.setRefreshing(false);
        }

        mImageAdapter.notifyDataSetChanged();
    }

    /**
     * Cancels the previous alarm first, then sets an inexact repeating wake-up alarm that fires
     * UploaderAlarmReceiver right away and then about every fifteen minutes. Any error is
     * swallowed.
     */
    private void setupBackgroundUploader() {
        // before scheduling the service lets cancel any existing inexact repeating services
        cancelBackgroundUploader();
        try {
            Intent intent = new Intent(getApplicationContext(), UploaderAlarmReceiver.class);
            // Request code 100 and the same receiver intent are what let cancelBackgroundUploader
            // match this PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // first run now, then roughly every 15 mins
            alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
        } catch (Exception e) {
        }
    }

    /**
     * Builds a PendingIntent equal to the scheduled one, cancels the alarm for it, and then
     * cancels the PendingIntent itself so that a stale one is not reused.
     */
    private void cancelBackgroundUploader() {
        try {
            Intent intent = new Intent(getApplicationContext(), UploaderAlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 100, intent, 0);
            AlarmManager alarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pendingIntent);
            pendingIntent.cancel();
        } catch (Exception e){
        }
    }

    /**
     * The neutral button opens the licence purchase page through a view intent; a missing browser
     * is only logged.
     */
    private void showCommercialUseDialog(){
        new MaterialDialog.Builder(this)
        .title(R.string.commercial_use)
        .positiveText(android.R.string.ok)
        .neutralText(R.string.buy_licence)
        .content(R.string.commercial_use_notice)
        .onNeutral(new MaterialDialog.SingleButtonCallback(){
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_buy)));
                    startActivity(intent);
                } catch (Exception e) {
                    Timber.d(e);
                }
            }
        })
        .show();
    }

}
