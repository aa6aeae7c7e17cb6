/*
 * Robolectric tests for the FTP destination: the folder chooser, login failure and retry, and the
 * background upload job. They run against a local FTP server whose root is a temporary folder
 * holding a, a/b and z. setUp creates those folders and two photos a second apart and selects
 * destination 1, FTP. Each test starts its own server with ftp(...) into the ftp field, and
 * tearDown stops it, so every test must assign that field. Results are read from files on the
 * server side, Photo rows, toasts, the PROCESSING_COMPLETE local broadcast and connectivity
 * shadows.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.service.FTPBrowsingService;
import com.velsarel.projectcamera.service.UploadJobIntentService;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private FtpServer ftp;
    private File photo1, photo2;

    @Before
    public void setUp() throws Exception {
        device(true);
        new File(server.getRoot(), "a/b").mkdirs();
        new File(server.getRoot(), "z").mkdirs();
        photo1 = photo("IMG_1.jpg", System.currentTimeMillis() - 1000);
        photo2 = photo("IMG_2.jpg", System.currentTimeMillis());
        prefs().edit().putString("default_upload_destination", "1").apply();
    }

    @After
    public void tearDown() {
        ftp.stop();
    }

    @Test
    public void chooserBrowsesTheServerAndReturnsTheFolder() throws Exception {
        ftp = ftp(server.getRoot(), true);
        // With prevent_save_in_root set, confirming at the root shows deny_root_save and keeps the
        // dialog open instead of saving.
        prefs().edit().putBoolean("prevent_save_in_root", true).apply();
        DialogFragment chooser = openChooser();
        assertEquals(List.of("a", "z"), items(chooser));
        press((MaterialDialog) chooser.getDialog(), DialogAction.POSITIVE);
        assertEquals(app().getString(R.string.deny_root_save), ShadowToast.getTextOfLatestToast());
        assertTrue(chooser.getDialog().isShowing());

        tap(chooser, "a");
        assertEquals(List.of("...", "b"), items(chooser));
        // The preference is changed before going back to the root, so the next listing comes back
        // descending: z then a, against a then z before.
        prefs().edit().putBoolean("reverse_ftp_folder_listing", true).apply();
        tap(chooser, "...");
        assertEquals(List.of("z", "a"), items(chooser));
        tap(chooser, "a");
        press((MaterialDialog) chooser.getDialog(), DialogAction.POSITIVE);
        // The dialog may be gone or merely hidden after a valid confirm; both count as closed.
        assertFalse(chooser.getDialog() != null && chooser.getDialog().isShowing());
        Photo[] rows = rows();
        assertEquals(1, rows.length);
        assertEquals("/a", rows[0].uploadpath);
        // The chooser's row carries photo2, the photo with the later timestamp, not photo1.
        assertEquals(photo2.getPath(), rows[0].filepath);
    }

    @Test
    public void failedLoginShowsTheFailureItemAndTapRetries() throws Exception {
        ftp = ftp(server.getRoot(), true);
        // The server refuses the wrong password. The listing shows only the failure item, and the
        // toast carries the FTP 530 (not logged in) reply.
        prefs().edit().putString("ftp_password", "wrong").apply();
        DialogFragment chooser = openChooser();
        String failed = app().getString(R.string.ftp_connection_failed);
        assertEquals(List.of(failed), items(chooser));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("530"));

        prefs().edit().putString("ftp_password", "secret").apply();
        // Tapping the failure item retries the listing, now with the correct password.
        tap(chooser, failed);
        assertEquals(List.of("a", "z"), items(chooser));
    }

    @Test
    public void chooserRecreatedDuringAListingGetsItsOwn() throws Exception {
        ftp = ftp(server.getRoot(), true);
        assertEquals(List.of("a", "z"), items(recreatedChooser(FTPBrowsingService.class)));
    }

    @Test
    public void uploadStoresEachFileAndMarksItsRow() throws Exception {
        ftp = ftp(server.getRoot(), true);
        insert(new Photo(photo1.getPath(), photo1.getName(), "/a", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        insert(new Photo(photo2.getPath(), photo2.getName(), "/", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        // A one-element array lets the anonymous receiver count broadcasts from inside its
        // callback.
        final int[] completed = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed[0]++;
            }
        }, new IntentFilter(UploadJobIntentService.PROCESSING_COMPLETE));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        assertTrue(runUploadJob());

        // FTP uploads are stored as ANDROID_ID + "_" + file name. The /a row lands in folder a and
        // the / row at the server root.
        assertArrayEquals(Files.readAllBytes(photo1.toPath()), Files.readAllBytes(new File(server.getRoot(), "a/" + ANDROID_ID + "_IMG_1.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(photo2.toPath()), Files.readAllBytes(new File(server.getRoot(), ANDROID_ID + "_IMG_2.jpg").toPath()));
        for (Photo row : rows()) {
            assertEquals(Photo.STATE_UPLOADED, row.state);
        }
        // A single PROCESSING_COMPLETE broadcast covers both files, and no notification is left
        // active afterwards.
        assertEquals(1, completed[0]);
        assertEquals(0, app().getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void typedNameIsUsedAndThePhotoDeletedOnceStored() throws Exception {
        ftp = ftp(server.getRoot(), true);
        // With prompt_file_name, the row's name holiday.jpg is used as-is, with no ANDROID_ID
        // prefix. delete_on_successful_upload removes the local photo once it is stored.
        prefs().edit().putBoolean("prompt_file_name", true).putBoolean("delete_on_successful_upload", true).apply();
        insert(new Photo(photo1.getPath(), "holiday.jpg", "/a", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertTrue(new File(server.getRoot(), "a/holiday.jpg").exists());
        assertFalse(photo1.exists());
    }

    @Test
    public void refusedFileIsMarkedErrorAndFailedLoginLeavesRowsAwaiting() throws Exception {
        // With false, the test expects the server to refuse the transfer itself, so the row goes
        // to STATE_ERROR.
        ftp = ftp(server.getRoot(), false);
        insert(new Photo(photo1.getPath(), photo1.getName(), "/a", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertEquals(Photo.STATE_ERROR, rows()[0].state);

        // A failed login, unlike a refused file, leaves the new row awaiting so a later run can
        // retry it.
        prefs().edit().putString("ftp_password", "wrong").apply();
        insert(new Photo(photo2.getPath(), photo2.getName(), "/a", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertEquals(Photo.STATE_AWAITING_UPLOAD, rows()[1].state);
    }

    @Test
    public void noNetworkOrWifiOnlyOnMobileSendsNothing() throws Exception {
        ftp = ftp(server.getRoot(), true);
        insert(new Photo(photo1.getPath(), photo1.getName(), "/", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
        // With no active network the job sends nothing and the row stays awaiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertEquals(Photo.STATE_AWAITING_UPLOAD, rows()[0].state);

        // Wi-Fi-only on a mobile connection also sends nothing. The check for regular files at the
        // server root confirms no upload reached it.
        prefs().edit().putBoolean("upload_over_wifi_only", true).apply();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertEquals(Photo.STATE_AWAITING_UPLOAD, rows()[0].state);
        assertEquals(0, server.getRoot().listFiles(File::isFile).length);

        // Switching the active network to Wi-Fi lets the same still-awaiting row upload.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertEquals(Photo.STATE_UPLOADED, rows()[0].state);
    }
}
