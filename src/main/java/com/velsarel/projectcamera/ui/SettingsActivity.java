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

    // Set when this screen starts a Dropbox sign-in; the SDK keeps the last token for the process.
    private boolean mSigningIn;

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
                mSigningIn = true;
                Auth.startOAuth2Authentication(SettingsActivity.this, getString(R.string.dropbox_app_key));
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a Dropbox sign-in started here: keep the token it gave.
        String token = mSigningIn ? Auth.getOAuth2Token() : null;
        mSigningIn = false;
        if (token != null) {
            PreferencesHelper.getInstance().setDropboxAccessToken(token);
        }
    }

    @Override
    public void onLicenseDialogFinish(PreferenceScreen screen, String androidID) {
        screen.findPreference("licence").setSummary(R.string.licence_active);
    }
}
