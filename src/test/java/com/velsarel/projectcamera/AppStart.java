/*
 * Drives one full launch of MainActivity under Robolectric with native graphics on a fixed
 * phone-sized screen, using the Host helpers for device setup and launch. Photos are copied before
 * launch so the gallery can find them, permissions are granted only after the activity asks, and
 * the main looper advances together with real time before the screen is drawn. The local licence
 * server runs for the whole method.
 */
package com.velsarel.projectcamera;

import static com.velsarel.projectcamera.Host.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.velsarel.projectcamera.adapter.GalleryAdapter;
import com.velsarel.projectcamera.model.LocalImage;
import com.velsarel.projectcamera.ui.MainActivity;
import com.velsarel.projectcamera.util.FetchLocalImages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import server.LicenceServer;

/**
 * The app's start in its host here, not a test: copies the photos of the folder given as
 * -Dphotos into the phone's camera folder, launches MainActivity as the launcher does, grants
 * storage at the prompt as the user would, then saves target/start.png and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        LicenceServer licence = new LicenceServer(0);
        // Pointing licence_server at the local server keeps any activation request the app makes
        // on this machine.
        prefs().edit().putString("licence_server", licence.getAddress()).apply();
        // false leaves permissions ungranted, so launch ends at the app's permission prompt.
        device(false);
        File camera = FetchLocalImages.getCameraFolder();
        camera.mkdirs();
        // -Dphotos must name a directory, since listFiles returns null otherwise; sorting fixes a
        // copy order that listFiles does not guarantee.
        File[] photos = new File(System.getProperty("photos", ".")).listFiles();
        Arrays.sort(photos);
        for (File photo : photos) {
            // COPY_ATTRIBUTES keeps each photo's modification time instead of the time of copying.
            Files.copy(photo.toPath(), new File(camera, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        }

        MainActivity activity = launch().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Granting in the shadow does not notify the activity, so the result is delivered by hand
        // with every entry granted.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_ID_MULTIPLE_PERMISSIONS_IMAGES, asked, granted);
        // Glide decodes on its own threads; the screen draws as the clock moves on.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(20);
            // Each pass moves 20 ms of real and simulated time, 2 s in total over 100 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        GalleryAdapter gallery = (GalleryAdapter) ((RecyclerView) activity.findViewById(R.id.galleryRecyclerView)).getAdapter();
        System.out.println("Screen saved to " + png.getAbsolutePath());
        System.out.println("Toolbar: " + toolbar.getTitle() + (toolbar.getNavigationIcon() != null ? ", with the drawer button" : ""));
        System.out.println("Camera button shown: " + activity.findViewById(R.id.fab).isShown());
        for (int i = 0; i < gallery.getItemCount(); i++) {
            LocalImage item = gallery.getItem(i);
            // Type 0 rows are day headers; other rows print the photo's file name.
            System.out.println(item.getType() == 0 ? "Day: " + item.getTidyTimestamp() : "  Photo: " + new File(item.getLocalfilepath()).getName());
        }
        licence.stop();
    }
}
