package com.velsarel.projectcamera.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.dropbox.core.android.Auth;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.dialog.LicenceDialog;
import com.velsarel.projectcamera.util.PreferencesHelper;

/**
 * Edits the settings that PreferencesHelper reads, signs in to Dropbox and enters the licence.
 */
public class SettingsActivity extends PreferenceActivity implements LicenceDialog.LicenseDialogListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        findPreference("licence").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LicenceDialog dialog = new LicenceDialog();
                dialog.mScreen = getPreferenceScreen();
                dialog.show(getFragmentManager(), "licence");
                return true;
            }
        });
        findPreference("dropbox_sign_in").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Auth.startOAuth2Authentication(SettingsActivity.this, getString(R.string.dropbox_app_key));
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from the Dropbox sign-in: keep the token it gave.
        String token = Auth.getOAuth2Token();
        if (token != null) {
            PreferencesHelper.getInstance().setDropboxAccessToken(token);
        }
    }

    @Override
    public void onLicenseDialogFinish(PreferenceScreen screen, String androidID) {
        screen.findPreference("licence").setSummary(R.string.licence_active);
    }
}
