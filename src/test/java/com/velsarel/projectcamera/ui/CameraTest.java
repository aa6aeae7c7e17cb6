/*
 * Exercises MainActivity's camera paths: picking a default upload destination, queuing photos
 * taken while the camera app was open, naming a single upload, the hardware camera button and what
 * schedules uploads. Each test starts from a granted device and a writable local FTP server whose
 * home holds one folder, trips. Checks read SharedPreferences, the photo table and JobScheduler's
 * job 1000, which runUploadJob also looks for.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private FtpServer ftp;

    @Before
    public void setUp() throws Exception {
        device(true);
        // The only folder on the server, so the chooser's first listing is exactly trips.
        new File(server.getRoot(), "trips").mkdir();
        ftp = ftp(server.getRoot(), true);
    }

    @After
    public void tearDown() {
        ftp.stop();
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void firstCameraRequestAsksForTheDestination() {
        MainActivity activity = launch().get();
        activity.fab.performClick();
        idle();
        assertEquals("[FTP, Dropbox]", dialog().getItems().toString());
        dialog().setSelectedIndex(0);
        press(dialog(), DialogAction.POSITIVE);
        // The stored value is the chosen index plus one: index 0, FTP, becomes "1", and index 1,
        // Dropbox, becomes "2" below.
        assertEquals("1", prefs().getString("default_upload_destination", null));
        assertEquals(activity.getString(R.string.define_ftp_settings), ShadowToast.getTextOfLatestToast());
        // Choosing FTP shows a toast and opens SettingsActivity instead of the camera.
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        // Removing the stored value makes the long press ask again.
        prefs().edit().remove("default_upload_destination").apply();
        activity.fab.performLongClick();
        idle();
        dialog().setSelectedIndex(1);
        press(dialog(), DialogAction.POSITIVE);
        assertEquals("2", prefs().getString("default_upload_destination", null));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted(activity).getAction());
    }

    @Test
    public void cameraRoundTripQueuesOnlyTheNewPhotos() throws Exception {
        // FTP is preset so no destination dialog interrupts the round trip.
        prefs().edit().putString("default_upload_destination", "1").apply();
        MainActivity activity = launch().get();
        activity.mNavigationView.getMenu().performIdentifierAction(R.id.drawer_take_photo, 0);
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, camera.getAction());
        // The 20 ms sleeps separate the new photos' times from the camera start and from the
        // result; OLD is an hour older and must not be queued.
        Thread.sleep(20);
        photo("NEW_1.jpg", System.currentTimeMillis());
        photo("NEW_2.jpg", System.currentTimeMillis());
        photo("OLD.jpg", System.currentTimeMillis() - 3600 * 1000);
        Thread.sleep(20);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();

        DialogFragment chooser = chooser(activity);
        // The folder listing comes from an IntentService, which runs only when runServices is
        // called.
        runServices();
        assertEquals(List.of("trips"), items(chooser));
        tap(chooser, "trips");
        // Tapping trips moves into it, so confirming uploads to /trips.
        press((MaterialDialog) chooser.getDialog(), DialogAction.POSITIVE);

        List<String> queued = new ArrayList<>();
        for (Photo row : rows()) {
            assertEquals(Photo.STATE_AWAITING_UPLOAD, row.state);
            assertEquals(Photo.FTP, row.destination);
            assertEquals("/trips", row.uploadpath);
            queued.add(row.filename);
        }
        // Rows come in _id order, which need not match name order, so names are sorted before
        // comparing.
        queued.sort(null);
        assertEquals(List.of("NEW_1.jpg", "NEW_2.jpg"), queued);
        // Queuing the rows also schedules the upload job.
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1000));
    }

    @Test
    public void oneFileWithNamePromptTakesTheTypedName() throws Exception {
        // With prompt_file_name on, uploading the one selected photo asks for a name before the
        // chooser opens.
        prefs().edit().putString("default_upload_destination", "1").putBoolean("prompt_file_name", true).apply();
        photo("IMG_1.jpg", System.currentTimeMillis());
        MainActivity activity = launch().get();
        uploadFirstPhoto(activity);
        MaterialDialog prompt = dialog();
        prompt.getInputEditText().setText("");
        assertFalse("an empty name is not accepted", prompt.getActionButton(DialogAction.POSITIVE).isEnabled());
        prompt.getInputEditText().setText("holiday.jpg");
        press(prompt, DialogAction.POSITIVE);

        DialogFragment chooser = chooser(activity);
        runServices();
        // Confirming without tapping a folder keeps the chooser's starting folder, the root, hence
        // uploadpath /.
        press((MaterialDialog) chooser.getDialog(), DialogAction.POSITIVE);
        Photo[] rows = rows();
        assertEquals(1, rows.length);
        assertEquals("holiday.jpg", rows[0].filename);
        assertEquals("/", rows[0].uploadpath);
        assertNull("multi-select ended", ReflectionHelpers.getField(activity, "actionMode"));
    }

    @Test
    public void cameraButtonOpensTheCameraOnlyWhenTheSettingIsOn() {
        prefs().edit().putString("default_upload_destination", "2").apply();
        final int[] passedOn = {0};
        // Final receiver of the ordered broadcast; its count shows whether the press got past the
        // app's receiver.
        BroadcastReceiver last = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn[0]++;
            }
        };
        // The setting is unset, so its resource default applies, and the press passes through with
        // no activity started.
        app().sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null, last, null, 0, null, null);
        idle();
        assertEquals(1, passedOn[0]);
        assertNull(shadowOf(app()).getNextStartedActivity());

        prefs().edit().putBoolean("use_hardware_camera_button", true).apply();
        app().sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null, last, null, 0, null, null);
        idle();
        // With the setting on, the count staying at 1 shows the app consumed the press and opened
        // MainActivity with takephoto set.
        assertEquals("the press is not passed on", 1, passedOn[0]);
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("takephoto", false));

        // Starting MainActivity with that intent opens the camera at once; the camera key opens it
        // again, and onKeyDown reports it handled.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted(activity).getAction());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA)));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, nextStarted(activity).getAction());
    }

    @Test
    public void alarmAndWifiSettingQueueTheUploadService() throws Exception {
        launch();
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        // Launching schedules an alarm; firing its PendingIntent directly queues the upload job.
        shadowOf(app().getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        idle();
        assertNotNull(jobs.getPendingJob(1000));

        jobs.cancelAll();
        prefs().edit().putBoolean("upload_over_wifi_only", true).apply();
        // After cancelling, changing the Wi-Fi-only setting alone queues the job again.
        idle();
        assertNotNull(jobs.getPendingJob(1000));
    }
}
