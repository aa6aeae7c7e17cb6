/*
 * Opens ViewerActivity under Robolectric on a photo file created for each test and checks its
 * status line, its delete action and its FTP upload path. The status line reflects the newest
 * database row for the file: with no row it reads not uploaded, an error row shows the error text,
 * and an uploaded row hides it. The upload test runs a local FTP server rooted in a temporary
 * folder, picks the FTP destination, confirms the chooser, and follows the queued row through the
 * scheduled job.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    @Rule
    public TemporaryFolder server = new TemporaryFolder();
    private File photo;

    @Before
    public void setUp() throws Exception {
        device(true);
        photo = photo("IMG_1.jpg", System.currentTimeMillis());
    }

    private ViewerActivity open() {
        Uri uri = Uri.fromFile(photo);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class,
                new Intent(app(), ViewerActivity.class).setData(uri).putExtra("imageUri", uri)).setup().get();
        idle();
        return viewer;
    }

    private static String status(ViewerActivity viewer) {
        // Any visibility other than VISIBLE, whether GONE or INVISIBLE, reads as "hidden".
        return viewer.textViewStatus.getVisibility() == View.VISIBLE ? viewer.textViewStatus.getText().toString() : "hidden";
    }

    @Test
    public void statusLineShowsTheNewestRowForTheFile() {
        assertEquals(app().getString(R.string.photo_not_uploaded), status(open()));
        insert(new Photo(photo.getPath(), photo.getName(), "/", Photo.FTP, Photo.STATE_UPLOADED));
        // The error row is inserted after an uploaded row, and its state is what shows, so the
        // newest row wins over any earlier successful upload.
        insert(new Photo(photo.getPath(), photo.getName(), "/", Photo.FTP, Photo.STATE_ERROR));
        assertEquals(app().getString(R.string.state_error), status(open()));
        insert(new Photo(photo.getPath(), photo.getName(), "/", Photo.FTP, Photo.STATE_UPLOADED));
        // Each check opens a new activity, so the status line reflects the rows present at that
        // moment.
        assertEquals("hidden", status(open()));
    }

    @Test
    public void deleteRemovesTheFileAndCloses() {
        ViewerActivity viewer = open();
        viewer.onMenuItemClick(new RoboMenuItem(R.id.delete));
        idle();
        // Delete goes through a confirmation dialog; the file is removed and the activity finishes
        // only after the positive button.
        press(dialog(), DialogAction.POSITIVE);
        assertFalse(photo.exists());
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void uploadThroughTheFtpChooserQueuesTheFile() throws Exception {
        FtpServer ftp = ftp(server.getRoot(), true);
        // The destination is stored as a string, the way list preferences store their values.
        prefs().edit().putString("default_upload_destination", "1").apply();
        ViewerActivity viewer = open();
        viewer.onMenuItemClick(new RoboMenuItem(R.id.upload));
        idle();
        runServices();
        press((MaterialDialog) chooser(viewer).getDialog(), DialogAction.POSITIVE);
        Photo[] rows = rows();
        assertEquals(1, rows.length);
        assertEquals(photo.getPath(), rows[0].filepath);
        assertEquals(Photo.STATE_AWAITING_UPLOAD, rows[0].state);
        assertEquals(app().getString(R.string.state_awaiting_upload), status(viewer));
        // Queuing the upload must also schedule a job with id 1000.
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(1000));

        runUploadJob();
        // Once the job has run, the row no longer shows a status, the same as an uploaded row
        // does.
        assertEquals("hidden", status(viewer));
        ftp.stop();
    }
}
