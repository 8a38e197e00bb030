package com.talderix.android.apps.authenticator.testability;

import android.preference.PreferenceActivity;

/**
 * The base of the app's preference screens.
 */
public class TestablePreferenceActivity extends PreferenceActivity {
}
