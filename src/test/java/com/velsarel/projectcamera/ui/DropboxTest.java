/*
 * Robolectric tests that drive the app's Dropbox folder chooser, sign-in flow and background
 * upload job against a DropboxServer serving a temporary folder on localhost. The server's root is
 * the remote root, so a remote path such as /trips maps to the folder trips under it. setUp builds
 * the folder tree, creates the server with the token the tests treat as valid, creates two photos
 * a second apart and points the app at Dropbox on localhost; tearDown stops the server. Each test
 * first writes a token into PreferencesHelper. It then acts through the chooser dialog, the upload
 * job or SettingsActivity and checks listings, toasts, the stored token and Photo rows.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.android.AuthActivity;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.service.DropboxBrowsingService;
import com.velsarel.projectcamera.service.UploadJobIntentService;
import com.velsarel.projectcamera.util.DropboxClientFactory;
import com.velsarel.projectcamera.util.PreferencesHelper;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import server.DropboxServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private DropboxServer dropbox;
    private File photo1, photo2;

    @Before
    public void setUp() throws Exception {
        device(true);
        // trips/day1 is the only folder tree. The chooser test later deletes day1 after listing
        // it, to reach the not-found path.
        new File(root.getRoot(), "trips/day1").mkdirs();
        // The JVM trust store properties and port 443 let the Dropbox client reach this local
        // server over TLS. The token given here is the one the tests sign in with to succeed, and
        // any other token ends in the authentication-failure toast.
        dropbox = new DropboxServer(root.getRoot(), "good-token", System.getProperty("javax.net.ssl.trustStore"),
                System.getProperty("javax.net.ssl.trustStorePassword"), 443);
        photo1 = photo("IMG_1.jpg", System.currentTimeMillis() - 1000);
        photo2 = photo("IMG_2.jpg", System.currentTimeMillis());
        // Destination 2 selects Dropbox, as PagerTest's destination prompt shows. dropbox_host
        // sends the client to localhost.
        prefs().edit().putString("default_upload_destination", "2").putString("dropbox_host", "localhost").apply();
    }

    @After
    public void tearDown() {
        dropbox.stop();
    }

    /**
     * Stands in for the sign-in page, which can't be reached here: its return hands the token.
     */
    private static void signIn(String token) {
        // A null token signs out, which dropboxPhotosGoWhileFtpLoginFails uses to keep Dropbox
        // rows from uploading.
        PreferencesHelper.getInstance().setDropboxAccessToken(token);
    }

    @Test
    public void chooserBrowsesDropboxAndReturnsTheFolder() throws Exception {
        signIn("good-token");
        // A one-byte file at the root checks that files are filtered out and only folders reach
        // the list.
        Files.write(new File(root.getRoot(), "readme.txt").toPath(), new byte[1]);
        DialogFragment chooser = openChooser();
        assertEquals("only folders are listed", List.of("trips"), items(chooser));
        tap(chooser, "trips");
        assertEquals(List.of("...", "day1"), items(chooser));
        // day1 was listed but no longer exists, so the tap fails. The server's not_found error
        // reaches the toast, and the list keeps only "..." plus the failure item.
        new File(root.getRoot(), "trips/day1").delete();
        tap(chooser, "day1");
        assertEquals(List.of("...", app().getString(R.string.dropbox_connection_failed)), items(chooser));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not_found"));
        // Going up from the failed folder lands in trips, now holding only the "..." entry. A
        // second "..." returns to the root listing.
        tap(chooser, "...");
        assertEquals(List.of("..."), items(chooser));
        tap(chooser, "...");
        assertEquals(List.of("trips"), items(chooser));
        tap(chooser, "trips");
        // Confirming while inside trips stores one Photo row whose upload path is the current
        // folder and whose destination is DROPBOX.
        press((MaterialDialog) chooser.getDialog(), DialogAction.POSITIVE);
        Photo[] rows = rows();
        assertEquals(1, rows.length);
        assertEquals("/trips", rows[0].uploadpath);
        assertEquals(Photo.DROPBOX, rows[0].destination);
    }

    @Test
    public void rejectedTokenIsClearedAndTheChooserShowsTheFailure() throws Exception {
        // This token differs from the server's, so the very first root listing is refused.
        signIn("stale-token");
        DialogFragment chooser = openChooser();
        String failed = app().getString(R.string.dropbox_connection_failed);
        assertEquals(List.of(failed), items(chooser));
        assertEquals("This app wasn't authenticated properly.", ShadowToast.getTextOfLatestToast());
        // The refused token is removed from preferences, not just reported.
        assertNull(PreferencesHelper.getInstance().getDropboxAccessToken());

        // Tapping the failure item retries. With the token already cleared, the retry fails on the
        // missing sign-in, which shows a different toast from the server's refusal.
        tap(chooser, failed);
        assertEquals(List.of(failed), items(chooser));
        assertEquals("Not signed in to Dropbox", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chooserRecreatedDuringAListingGetsItsOwn() throws Exception {
        signIn("good-token");
        // A chooser rebuilt while DropboxBrowsingService is listing must still end up showing the
        // root folders.
        assertEquals(List.of("trips"), items(recreatedChooser(DropboxBrowsingService.class)));
    }

    @Test
    public void uploadStoresEachFileAndMarksItsRow() throws Exception {
        signIn("good-token");
        // Dropbox keeps the plain file name. photo1 should land at trips/IMG_1.jpg and photo2 at
        // the root, unlike FTP, which prefixes ANDROID_ID.
        insert(new Photo(photo1.getPath(), photo1.getName(), "/trips", Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD));
        insert(new Photo(photo2.getPath(), photo2.getName(), "/", Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD));
        // The work is queued first and then runUploadJob drives it, so both calls are needed for
        // anything to upload.
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertArrayEquals(Files.readAllBytes(photo1.toPath()), Files.readAllBytes(new File(root.getRoot(), "trips/IMG_1.jpg").toPath()));
        assertArrayEquals(Files.readAllBytes(photo2.toPath()), Files.readAllBytes(new File(root.getRoot(), "IMG_2.jpg").toPath()));
        for (Photo row : rows()) {
            assertEquals(Photo.STATE_UPLOADED, row.state);
        }

        // With a token the server refuses, the third row, the one just inserted, ends in
        // STATE_ERROR instead of staying awaiting.
        signIn("stale-token");
        insert(new Photo(photo1.getPath(), photo1.getName(), "/trips", Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        assertEquals(Photo.STATE_ERROR, rows()[2].state);
    }

    @Test
    public void dropboxPhotosGoWhileFtpLoginFails() throws Exception {
        // The FTP server serves its own ftp subfolder of the same temporary root. The wrong
        // password makes its login fail.
        FtpServer ftp = ftp(root.newFolder("ftp"), true);
        prefs().edit().putString("ftp_password", "wrong").apply();
        signIn("good-token");
        insert(new Photo(photo1.getPath(), photo1.getName(), "/", Photo.FTP, Photo.STATE_AWAITING_UPLOAD));
        insert(new Photo(photo2.getPath(), photo2.getName(), "/", Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        // The failed FTP login leaves its row awaiting while the Dropbox row still uploads in the
        // same run, so one destination's failure doesn't block the other.
        assertEquals(Photo.STATE_AWAITING_UPLOAD, rows()[0].state);
        assertEquals(Photo.STATE_UPLOADED, rows()[1].state);

        // The case is reversed here: signed out of Dropbox with the correct FTP password. The
        // earlier FTP row now uploads, and the new Dropbox row stays awaiting rather than going to
        // error.
        signIn(null);
        prefs().edit().putString("ftp_password", "secret").apply();
        insert(new Photo(photo2.getPath(), photo2.getName(), "/", Photo.DROPBOX, Photo.STATE_AWAITING_UPLOAD));
        UploadJobIntentService.enqueueWork(app(), new Intent());
        runUploadJob();
        // tearDown only stops the Dropbox server, so this test stops its FTP server itself.
        ftp.stop();
        assertEquals("FTP goes while Dropbox is signed out", Photo.STATE_UPLOADED, rows()[0].state);
        assertEquals(Photo.STATE_AWAITING_UPLOAD, rows()[2].state);
    }

    /**
     * Taps the sign-in setting and comes back from the sign-in page with the given token.
     */
    private static void signInFromSettings(String token) {
        // setup() takes the activity through create, start and resume, so its preference list is
        // filled before it is searched.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are compared by identity with the sign-in Preference to find its row,
            // which is then clicked as a user tap.
            if (list.getAdapter().getItem(i) == settings.findPreference("dropbox_sign_in")) {
                list.performItemClick(null, i, i);
            }
        }
        // The tap must start the Dropbox SDK's AuthActivity, which Robolectric only records rather
        // than runs.
        Intent auth = shadowOf(settings).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());

        // The Dropbox SDK reads an OAuth2 token from ACCESS_SECRET when ACCESS_TOKEN is "oauth2:".
        // AuthActivity.result is static, and pausing then resuming the settings screen makes it
        // read that result.
        AuthActivity.result = new Intent().putExtra("ACCESS_TOKEN", "oauth2:").putExtra("ACCESS_SECRET", token).putExtra("UID", "1");
        controller.pause().resume();
    }

    @Test
    public void signInFromSettingsStoresTheToken() throws Exception {
        signInFromSettings("stale-token");
        assertEquals("stale-token", PreferencesHelper.getInstance().getDropboxAccessToken());
        // Opening the chooser with the refused token clears it, as in
        // rejectedTokenIsClearedAndTheChooserShowsTheFailure.
        openChooser();
        assertNull(PreferencesHelper.getInstance().getDropboxAccessToken());
        // AuthActivity.result still holds the stale-token result here, so a fresh settings screen
        // resuming must not store it a second time.
        Robolectric.buildActivity(SettingsActivity.class).setup().pause().resume();
        assertNull("a refused token stays cleared", PreferencesHelper.getInstance().getDropboxAccessToken());

        signInFromSettings("good-token");
        assertEquals("good-token", PreferencesHelper.getInstance().getDropboxAccessToken());
        // With the accepted token stored, DropboxClientFactory can hand out a client.
        assertNotNull(DropboxClientFactory.getClient());
        // The static result is reset so it cannot carry into later tests.
        AuthActivity.result = null;
    }
}
