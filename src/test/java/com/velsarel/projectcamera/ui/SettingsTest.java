/*
 * Drives SettingsActivity under Robolectric the way a user would, by clicking preference rows and
 * typing into the dialogs they open, then checks the results through PreferencesHelper, the class
 * the app reads settings from. The tap and enter helpers locate a row by its preference key. The
 * first test covers text, checkbox and list settings. The second points the licence dialog at a
 * local LicenceServer and checks what is sent, the refusal toast, what is stored, and where the
 * buy button leads.
 */
package com.velsarel.projectcamera.ui;

import static com.velsarel.projectcamera.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.util.PreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.LicenceServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private SettingsActivity settings;

    @Before
    public void setUp() {
        device(true);
        // setup() takes the activity through create, start and resume, so the preference ListView
        // and its adapter exist before tap searches them.
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Taps the preference's row on the screen.
     */
    private void tap(String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are the Preference objects themselves, so an identity check
            // finds the row for this key; a key with no row clicks nothing.
            if (list.getAdapter().getItem(i) == settings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private void enter(String key, String text) {
        tap(key);
        ((EditTextPreference) settings.findPreference(key)).getEditText().setText(text);
        // This works only after tap has opened the preference's dialog, because
        // getLatestAlertDialog returns the most recently shown dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void valuesEnteredOnTheScreenAreWhatTheAppReads() {
        PreferencesHelper helper = PreferencesHelper.getInstance();
        enter("ftp_server", "localhost");
        enter("ftp_port", "2121");
        enter("ftp_default_path", "/photos");
        // One tap flips the checkbox, and the check further down expects true afterwards.
        tap("upload_over_wifi_only");
        tap("default_upload_destination");
        // Index 1 is the list's second entry, which the helper reads back as 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("localhost", helper.getFTPServer());
        assertEquals(2121, helper.getFTPPort());
        assertEquals("/photos", helper.getDefaultPath());
        assertTrue(helper.uploadOverWiFiOnly());
        assertEquals(2, helper.getDefaultUploadDestination());
        // This is checked before the tap, so the test shows that the tap is what turns the setting
        // on.
        assertFalse(helper.overrideHardwareCameraButton());
        tap("use_hardware_camera_button");
        assertTrue(helper.overrideHardwareCameraButton());
    }

    @Test
    public void licenceKeyGoesToTheServerAndItsRefusalIsShown() throws Exception {
        LicenceServer server = new LicenceServer(0);
        // The app finds the licence server through this preference, so it sends the request to the
        // local server rather than a real one.
        prefs().edit().putString("licence_server", server.getAddress()).apply();
        tap("licence");
        MaterialDialog dialog = (MaterialDialog) ((DialogFragment) settings.getFragmentManager().findFragmentByTag("licence")).getDialog();
        // Pressing OK with the box empty must send no request; the log-size check below counts one
        // request only.
        press(dialog, DialogAction.POSITIVE);
        dialog.getInputEditText().setText("A");
        dialog.getInputEditText().setText("");
        // Typing and then clearing the text shows that the button follows the input as it changes,
        // not just in its initial state.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        dialog.getInputEditText().setText("KEY-123");
        press(dialog, DialogAction.POSITIVE);
        // The reply arrives asynchronously, so the loop polls for up to 200 × 20 ms = 4 s and
        // calls idle each round so the toast can be posted.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("Licence key not recognised", ShadowToast.getTextOfLatestToast());
        assertEquals("an empty box sent nothing", 1, server.log.size());
        assertTrue(server.log.get(0).contains("key=KEY-123") && server.log.get(0).contains("device=" + ANDROID_ID));
        // After a refusal no licence key is saved and the dialog stays open.
        assertNull(prefs().getString("licence_key", null));
        assertTrue(dialog.isShowing());
        server.stop();

        press(dialog, DialogAction.NEUTRAL);
        // The neutral button starts an activity whose data is the website_buy string.
        Intent buy = shadowOf(settings).getNextStartedActivity();
        assertEquals(settings.getString(R.string.website_buy), buy.getDataString());
    }
}
