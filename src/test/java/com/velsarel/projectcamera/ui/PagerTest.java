/*
 * Robolectric tests for ViewActivity, the full-screen photo pager opened from the gallery. They
 * cover where it opens, swiping, deletion and the reload result, menu actions mid-swipe, the
 * upload state line and the destination prompt. setUp creates three photos a second apart.
 * openSecond launches MainActivity, taps IMG_2 and builds ViewActivity from the intent the gallery
 * started; it keeps gallery and opened so a test can hand a result back. page() gives the first
 * fully visible item, and stateLine reads that page's state text.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.util.PreferencesHelper;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PagerTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private final long now = System.currentTimeMillis();
    private File second;
    private MainActivity gallery;
    private Intent opened;

    @Before
    public void setUp() throws Exception {
        device(true);
        photo("IMG_1.jpg", now - 2000);
        second = photo("IMG_2.jpg", now - 1000);
        photo("IMG_3.jpg", now);
    }

    /**
     * Opens the pager from a tap on the gallery's second photo.
     */
    private ViewActivity openSecond() {
        gallery = launch().get();
        // Position 2 is IMG_2: the header is at 0 and the newest photo, IMG_3, at 1.
        gallery.mRecyclerView.findViewHolderForAdapterPosition(2).itemView.performClick();
        opened = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ViewActivity pager = Robolectric.buildActivity(ViewActivity.class, opened).setup().get();
        idle();
        return pager;
    }

    private static int page(ViewActivity pager) {
        // Gives -1 when no page is wholly visible, as happens midway through a swipe.
        return ((LinearLayoutManager) pager.mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    private static String stateLine(ViewActivity pager) {
        // Relies on page(), so it is only valid when a page is fully in view, never mid-swipe.
        return ((TextView) pager.mRecyclerView.findViewHolderForAdapterPosition(page(pager)).itemView.findViewById(R.id.state)).getText().toString();
    }

    private static void menu(ViewActivity pager, int id) {
        pager.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    @Test
    public void opensAtTheTappedPhotoAndSwipesPageByPage() {
        ViewActivity pager = openSecond();
        assertEquals(3, pager.mRecyclerView.getAdapter().getItemCount());
        // IMG_2 is index 1 of the three photos. Each page is as wide as the RecyclerView, so
        // scrolling one width moves exactly one page.
        assertEquals(1, page(pager));
        assertEquals(pager.mRecyclerView.getWidth(), pager.mRecyclerView.getChildAt(0).getWidth());
        pager.mRecyclerView.scrollBy(pager.mRecyclerView.getWidth(), 0);
        idle();
        assertEquals(2, page(pager));
    }

    @Test
    public void deleteDropsThePageAndTheGalleryReloads() {
        ViewActivity pager = openSecond();
        // Opening alone leaves RESULT_CANCELED; only a deletion sets RESULT_OK, which tells the
        // gallery to reload.
        assertEquals("opening alone asks no reload", Activity.RESULT_CANCELED, shadowOf(pager).getResultCode());
        menu(pager, R.id.delete);
        press(dialog(), DialogAction.POSITIVE);
        assertFalse(second.exists());
        assertEquals(2, pager.mRecyclerView.getAdapter().getItemCount());
        assertEquals(Activity.RESULT_OK, shadowOf(pager).getResultCode());
        // Passing RESULT_OK back makes the gallery reload to 3 items: its header and the two
        // remaining photos.
        shadowOf(gallery).receiveResult(opened, Activity.RESULT_OK, null);
        idle();
        assertEquals(3, gallery.mRecyclerView.getAdapter().getItemCount());

        // Deleting while two pages remain keeps the pager open; deleting the last one finishes it.
        menu(pager, R.id.delete);
        press(dialog(), DialogAction.POSITIVE);
        assertFalse(pager.isFinishing());
        menu(pager, R.id.delete);
        press(dialog(), DialogAction.POSITIVE);
        assertTrue("the last page closes the pager", pager.isFinishing());
    }

    @Test
    public void menuActionsMidSwipeTakeThePageMostInView() {
        prefs().edit().putString("default_upload_destination", "2").apply();
        ViewActivity pager = openSecond();
        // A third of a width leaves two pages partly shown, so page() is -1. Upload and delete
        // must still act on the page mostly in view, here IMG_2.
        pager.mRecyclerView.scrollBy(pager.mRecyclerView.getWidth() / 3, 0);
        assertEquals("no page is wholly in view", -1, page(pager));
        menu(pager, R.id.upload);
        assertNotNull(chooser(pager));
        menu(pager, R.id.delete);
        press(dialog(), DialogAction.POSITIVE);
        assertFalse(second.exists());
    }

    @Test
    public void uploadShowsAwaitingThenTheServiceResult() throws Exception {
        FtpServer ftp = ftp(server.getRoot(), true);
        prefs().edit().putString("default_upload_destination", "1").apply();
        ViewActivity pager = openSecond();
        // Before any upload the state line shows photo_not_uploaded.
        assertEquals(app().getString(R.string.photo_not_uploaded), stateLine(pager));
        menu(pager, R.id.upload);
        // The upload menu opens the FTP chooser. Services are run before confirming at the server
        // root, which adds the row for IMG_2.
        runServices();
        press((MaterialDialog) chooser(pager).getDialog(), DialogAction.POSITIVE);
        assertEquals(second.getPath(), rows()[0].filepath);
        // The state line names both the state and the destination.
        assertEquals("Awaiting upload (FTP)", stateLine(pager));

        runUploadJob();
        assertEquals("Uploaded (FTP)", stateLine(pager));
        pager = openSecond();
        assertEquals("reopened, it shows the stored state", "Uploaded (FTP)", stateLine(pager));
        ftp.stop();

        // A server built with false makes this second upload fail, so the line turns to Upload
        // failed (FTP).
        ftp = ftp(server.getRoot(), false);
        menu(pager, R.id.upload);
        runServices();
        press((MaterialDialog) chooser(pager).getDialog(), DialogAction.POSITIVE);
        runUploadJob();
        assertEquals("Upload failed (FTP)", stateLine(pager));
        ftp.stop();
    }

    @Test
    public void uploadWithoutDestinationAsksForOne() {
        ViewActivity pager = openSecond();
        menu(pager, R.id.upload);
        // With no destination set, upload asks for one. Index 0 selects FTP, stored as 1, and the
        // app shows define_ftp_settings and opens SettingsActivity.
        dialog().setSelectedIndex(0);
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(1, PreferencesHelper.getInstance().getDefaultUploadDestination());
        assertEquals(app().getString(R.string.define_ftp_settings), ShadowToast.getTextOfLatestToast());
        assertEquals(SettingsActivity.class.getName(), shadowOf(pager).getNextStartedActivity().getComponent().getClassName());

        // With the preference removed again, confirming the prompt's default selection stores 2
        // and opens the Dropbox folder selector.
        prefs().edit().remove("default_upload_destination").apply();
        menu(pager, R.id.upload);
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(2, PreferencesHelper.getInstance().getDefaultUploadDestination());
        assertNotNull(pager.getSupportFragmentManager().findFragmentByTag("[MD_DROPBOX_FOLDER_SELECTOR]"));
    }
}
