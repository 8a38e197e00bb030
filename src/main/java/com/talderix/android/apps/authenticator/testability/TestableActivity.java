package com.talderix.android.apps.authenticator.testability;

import android.app.Activity;

/**
 * The base of the app's screens.
 */
public class TestableActivity extends Activity {
}
