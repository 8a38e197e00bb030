/*
 * Shows the settings screen. A stored Theme value of 1, or no value, in CQPrefsFile selects
 * AuthenticatorTheme, and any other value selects the light theme, applied before super.onCreate;
 * the preference list is then loaded from the preferences XML resource.
 */
package com.talderix.android.apps.authenticator;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.talderix.android.apps.authenticator.testability.TestablePreferenceActivity;
import com.talderix.android.apps.authenticator2.R;

/**
 * An activity where the user can change settings.
 *
 */
public class SettingsActivity extends TestablePreferenceActivity {

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        //setup theme from shared prefs
        SharedPreferences prefs = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
        int theme = prefs.getInt("Theme", 1);
        if (theme == 1) {
            setTheme(R.style.AuthenticatorTheme);
        } else {
            setTheme(R.style.AuthenticatorThemeLight);
        }
        super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
