package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.velsarel.projectcamera.adapter.GalleryAdapter;
import com.velsarel.projectcamera.model.LocalImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final long now = System.currentTimeMillis();
    private File older1, older2, newer1, newer2;

    @Before
    public void setUp() throws Exception {
        device(true);
        older1 = photo("IMG_1.jpg", now - DAY - 60000);
        older2 = photo("IMG_2.jpg", now - DAY);
        newer1 = photo("IMG_3.jpg", now - 60000);
        newer2 = photo("IMG_4.jpg", now);
    }

    private static List<String> shown(MainActivity activity) {
        List<String> shown = new ArrayList<>();
        GalleryAdapter adapter = (GalleryAdapter) activity.mRecyclerView.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            LocalImage item = adapter.getItem(i);
            shown.add(item.getType() == 0 ? "day" : new File(item.getLocalfilepath()).getName());
        }
        return shown;
    }

    @Test
    public void launchShowsPhotosByDayNewestFirst() {
        MainActivity activity = launch().get();
        assertEquals(List.of("day", "IMG_4.jpg", "IMG_3.jpg", "day", "IMG_2.jpg", "IMG_1.jpg"), shown(activity));
        GalleryAdapter adapter = (GalleryAdapter) activity.mRecyclerView.getAdapter();
        assertEquals(newer1.lastModified() / DAY == newer2.lastModified() / DAY, true);
        assertNotEquals(adapter.getItem(0).getTidyTimestamp(), adapter.getItem(3).getTidyTimestamp());
    }
}
