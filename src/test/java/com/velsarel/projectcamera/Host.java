package com.velsarel.projectcamera;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.IntentService;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.JobIntentService;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.inquiry.Inquiry;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.service.UploadJobIntentService;
import com.velsarel.projectcamera.ui.MainActivity;
import com.velsarel.projectcamera.util.FetchLocalImages;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The phone's part in the tests: the device, its camera folder, the system running the services
 * and jobs that the app starts, and an FTP server on this machine.
 */
public class Host {
    public static final String ANDROID_ID = "a1b2c3";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    /**
     * Background tasks run in turn, the device has its id, and storage and camera are granted as
     * the user would at the prompt.
     */
    public static void device(boolean granted) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // JobIntentService keeps the JobScheduler of the first app it saw; each test has a new one.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        if (granted) {
            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        }
    }

    public static File photo(String name, long time) throws IOException {
        File folder = FetchLocalImages.getCameraFolder();
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), ("photo " + name).getBytes());
        file.setLastModified(time);
        return file;
    }

    public static ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return controller;
    }

    /**
     * Long-presses the gallery's first photo and taps "upload" in the selection's menu.
     */
    public static void uploadFirstPhoto(MainActivity gallery) {
        ((RecyclerView) gallery.findViewById(R.id.galleryRecyclerView)).findViewHolderForAdapterPosition(1).itemView.performLongClick();
        gallery.onActionItemClicked(ReflectionHelpers.getField(gallery, "actionMode"), new RoboMenuItem(R.id.action_upload));
        idle();
    }

    /**
     * The folder chooser that "upload" of the gallery's first photo opens, with its first listing.
     */
    public static DialogFragment openChooser() throws ClassNotFoundException {
        MainActivity gallery = launch().get();
        uploadFirstPhoto(gallery);
        DialogFragment chooser = chooser(gallery);
        runServices();
        return chooser;
    }

    /**
     * The chooser after the gallery is recreated, as on rotation, while its first listing is under
     * way in the given browsing service.
     */
    public static DialogFragment recreatedChooser(Class<?> service) throws ClassNotFoundException {
        ActivityController<MainActivity> controller = launch();
        uploadFirstPhoto(controller.get());
        ReflectionHelpers.setStaticField(service, "isRunning", true);
        controller.recreate();
        idle();
        runServices();
        return chooser(controller.get());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs each IntentService that the app started, as the system would.
     */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            idle();
        }
    }

    /**
     * Runs the upload job when the app queued it, as JobScheduler would; false when nothing was
     * queued.
     */
    public static boolean runUploadJob() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(1000) == null) {
            return false;
        }
        scheduler.cancelAll();
        UploadJobIntentService service = Robolectric.buildService(UploadJobIntentService.class).create().get();
        ReflectionHelpers.callInstanceMethod(service, "onHandleWork", ClassParameter.from(Intent.class, new Intent()));
        service.onDestroy();
        idle();
        return true;
    }

    public static MaterialDialog dialog() {
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    public static DialogFragment chooser(AppCompatActivity activity) {
        DialogFragment ftp = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("[MD_FOLDER_SELECTOR]");
        return ftp != null ? ftp : (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("[MD_DROPBOX_FOLDER_SELECTOR]");
    }

    public static List<String> items(DialogFragment chooser) {
        List<String> items = new ArrayList<>();
        for (CharSequence item : ((MaterialDialog) chooser.getDialog()).getItems()) {
            items.add(item.toString());
        }
        return items;
    }

    /**
     * Taps an item of the chooser's list, then lets the browsing service answer.
     */
    public static void tap(DialogFragment chooser, String item) throws ClassNotFoundException {
        RecyclerView list = ((MaterialDialog) chooser.getDialog()).getRecyclerView();
        View row = list.findViewHolderForAdapterPosition(items(chooser).indexOf(item)).itemView;
        row.performClick();
        idle();
        runServices();
    }

    /**
     * True when a TextView under root shows the text, as a person would read it there.
     */
    public static boolean shows(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static Photo[] rows() {
        Inquiry.newInstance(app(), MainActivity.DB).instanceName("test").databaseVersion(MainActivity.DB_VERSION).build();
        Photo[] rows = Inquiry.get("test").select(Photo.class).sort("_id").all();
        return rows == null ? new Photo[0] : rows;
    }

    public static void insert(Photo photo) {
        rows();
        Inquiry.get("test").insert(Photo.class).values(photo).run();
    }

    /**
     * An FTP server on this machine serving home, which the app's FTP settings then point at.
     */
    public static FtpServer ftp(File home, boolean writable) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("localhost");
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("camera");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(writable ? Collections.singletonList(new WritePermission()) : Collections.emptyList());
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        prefs().edit().putString("ftp_server", "localhost").putString("ftp_port", String.valueOf(port))
                .putString("ftp_username", "camera").putString("ftp_password", "secret").apply();
        return server;
    }
}
