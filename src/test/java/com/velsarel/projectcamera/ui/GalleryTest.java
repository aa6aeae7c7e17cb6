/*
 * Robolectric tests of MainActivity's gallery: grouping photos by day, pull-to-refresh, opening
 * the pager, multi-select deletion, the storage-permission path, drawer items and the dialogs
 * shown across repeated launches. setUp creates four photos, IMG_1 and IMG_2 a day older than
 * IMG_3 and IMG_4, with one minute inside each pair. The adapter therefore holds two day headers,
 * each followed by two photos. Helpers turn the adapter into a list of names, tap a row by adapter
 * position and read the private actionMode by reflection. Each tap is followed by idle() before
 * anything is asserted.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.GridLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.velsarel.projectcamera.ProjectCamera;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.adapter.GalleryAdapter;
import com.velsarel.projectcamera.model.LocalImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * One day, 86,400,000 ms, used to push two photos back into the previous day's group.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private final long now = System.currentTimeMillis();
    private File older1;

    @Before
    public void setUp() throws Exception {
        device(true);
        older1 = photo("IMG_1.jpg", now - DAY - 60000);
        photo("IMG_2.jpg", now - DAY);
        photo("IMG_3.jpg", now - 60000);
        photo("IMG_4.jpg", now);
    }

    private static List<String> shown(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        GalleryAdapter adapter = (GalleryAdapter) activity.mRecyclerView.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            LocalImage item = adapter.getItem(i);
            // Items of type 0 are day headers and are reported as "day"; the others are reported
            // by file name.
            shown.add(item.getType() == 0 ? "day" : new File(item.getLocalfilepath()).getName());
        }
        return shown;
    }

    private static void tap(MainActivity activity, int position, boolean longPress) {
        // findViewHolderForAdapterPosition gives null for a position that isn't laid out, so only
        // visible positions can be tapped.
        android.view.View item = activity.mRecyclerView.findViewHolderForAdapterPosition(position).itemView;
        if (longPress) {
            item.performLongClick();
        } else {
            item.performClick();
        }
        idle();
    }

    private static ActionMode actionMode(MainActivity activity) {
        // actionMode is private in MainActivity, so it is read by reflection; null means
        // multi-select is off.
        return ReflectionHelpers.getField(activity, "actionMode");
    }

    @Test
    public void launchShowsPhotosByDayNewestFirst() {
        MainActivity activity = launch().get();
        // Newest first, with each day header ahead of that day's photos.
        assertEquals(List.of("day", "IMG_4.jpg", "IMG_3.jpg", "day", "IMG_2.jpg", "IMG_1.jpg"), shown(activity));
        GalleryAdapter adapter = (GalleryAdapter) activity.mRecyclerView.getAdapter();
        assertNotEquals(adapter.getItem(0).getTidyTimestamp(), adapter.getItem(3).getTidyTimestamp());
        assertTrue(shows(activity.mRecyclerView, adapter.getItem(3).getTidyTimestamp()));
        GridLayoutManager grid = (GridLayoutManager) activity.mRecyclerView.getLayoutManager();
        // Headers span all 3 grid columns, and each photo takes one.
        assertEquals(3, grid.getSpanSizeLookup().getSpanSize(0));
        assertEquals(1, grid.getSpanSizeLookup().getSpanSize(1));
    }

    @Test
    public void pullToRefreshReloadsTheFolder() throws Exception {
        MainActivity activity = launch().get();
        assertTrue(older1.delete());
        photo("IMG_5.jpg", now + 1000);
        // The listener is taken from SwipeRefreshLayout's private mListener field and called
        // directly, as a pull gesture would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(activity.mSwipeContainer, "mListener").onRefresh();
        idle();
        // IMG_1 is gone and IMG_5, one second ahead of now, now leads the list; the refresh
        // spinner must be off afterwards.
        assertEquals(List.of("day", "IMG_5.jpg", "IMG_4.jpg", "IMG_3.jpg", "day", "IMG_2.jpg"), shown(activity));
        assertFalse(activity.mSwipeContainer.isRefreshing());
    }

    @Test
    public void tapOpensThePagerAtThatPhoto() {
        MainActivity activity = launch().get();
        // Position 5 is IMG_1. The pager list holds only the four photos, so it opens at index 3.
        tap(activity, 5, false);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("position", -1));
        ArrayList<LocalImage> pages = ProjectCamera.getInstance().getLocalImagesToViewList();
        assertEquals(4, pages.size());
        assertEquals("IMG_1.jpg", new File(pages.get(3).getLocalfilepath()).getName());
    }

    @Test
    public void multiSelectCountsTogglesAndDeletes() {
        MainActivity activity = launch().get();
        tap(activity, 1, true);
        // A plain tap on the only selected item deselects it and ends the action mode.
        tap(activity, 1, false);
        assertNull("deselecting the last ends multi-select", actionMode(activity));

        tap(activity, 1, true);
        tap(activity, 2, false);
        // The action mode title is the number of selected photos.
        assertEquals("2", actionMode(activity).getTitle());
        assertTrue(activity.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.selected).isShown());
        activity.onActionItemClicked(actionMode(activity), new RoboMenuItem(R.id.action_delete));
        idle();
        // Confirming deletes IMG_4 and IMG_3, and today's header goes with them.
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(List.of("day", "IMG_2.jpg", "IMG_1.jpg"), shown(activity));
        assertFalse(new File(older1.getParentFile(), "IMG_4.jpg").exists());
        assertNull(actionMode(activity));
    }

    @Test
    public void refusedPermissionShowsFixAndGrantingLoads() {
        // Both permissions are denied here and again in the result below. The gallery stays empty
        // and shows the denied_storage text with a fix action.
        shadowOf(app()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity activity = launch().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(List.of(asked).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        activity.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES, asked,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(shows(activity.coordinatorLayout, activity.getString(R.string.denied_storage)));
        assertTrue(shows(activity.coordinatorLayout, activity.getString(R.string.fix)));
        assertEquals(0, activity.mRecyclerView.getAdapter().getItemCount());

        // After granting and reporting success, the same activity loads: 6 items, two headers plus
        // four photos.
        shadowOf(app()).grantPermissions(asked);
        activity.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(6, activity.mRecyclerView.getAdapter().getItemCount());
    }

    @Test
    public void drawerItems() {
        MainActivity activity = launch().get();
        activity.mNavigationView.getMenu().performIdentifierAction(R.id.drawer_settings, 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.mNavigationView.getMenu().performIdentifierAction(R.id.drawer_help, 0);
        assertEquals(activity.getString(R.string.about_text), dialog().getContentView().getText().toString());

        activity.mNavigationView.getMenu().performIdentifierAction(R.id.drawer_commercial, 0);
        assertEquals(activity.getString(R.string.commercial_use_notice), dialog().getContentView().getText().toString());
        press(dialog(), DialogAction.NEUTRAL);
        Intent buy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(activity.getString(R.string.website_buy), buy.getDataString());

        activity.mNavigationView.getMenu().performIdentifierAction(R.id.drawer_force_upload, 0);
        idle();
        // Force upload schedules job id 1000 and shows starting_upload_service.
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1000));
        assertTrue(shows(activity.coordinatorLayout, activity.getString(R.string.starting_upload_service)));
    }

    @Test
    public void commercialNoticeOnceAfterFirstLaunchAndChangelogAfterUpdate() {
        // The first launch shows no dialog and the second shows the commercial-use notice. The
        // third adds none, so the shown-dialog count stays at 1.
        launch();
        assertEquals("no notice on the first launch", 0, ShadowDialog.getShownDialogs().size());
        launch();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(app().getString(R.string.commercial_use_notice), dialog().getContentView().getText().toString());
        MainActivity third = launch().get();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(third.getFragmentManager().findFragmentByTag("changelog"));

        // Raising the installed versionCode to 2 makes the next launch add the changelog fragment,
        // and only that launch.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        MainActivity updated = launch().get();
        assertNotNull(updated.getFragmentManager().findFragmentByTag("changelog"));
        assertNull(launch().get().getFragmentManager().findFragmentByTag("changelog"));
    }
}
