/*
 * When Firebase issues a new registration token, the service logs it and saves it as the device ID
 * in the app's private preferences file. It also clears the other stored account fields and copies
 * the token into AuthenticatorActivity.Device.DeviceID.
 */
package com.talderix.android.apps.authenticator;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * {@link FirebaseInstanceIdService} that stores the refreshed Firebase
 * registration token as the device ID.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    public static final String PREFS_NAME = "CQPrefsFile";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FirebaseIID", "Refreshed token: " + refreshedToken);
        storeDeviceId(refreshedToken);
    }

    /**
     * Store the device ID in {@link SharedPreferences}
     */
    private void storeDeviceId(String DeviceID) {

        Log.d("FirebaseIID", "saved pref");

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Id, SetupCode, Name and Status are reset to empty strings, so a new token drops any
        // registration details saved under those keys.
        editor.putString("Id", "");
        editor.putString("DeviceID", DeviceID);
        editor.putString("SetupCode", "");
        editor.putString("Name", "");
        editor.putString("Status", "");

        // The static field is set before the preferences are written, so the in-memory value is
        // updated even if the write does not succeed.
        AuthenticatorActivity.Device.DeviceID = DeviceID;

        // commit writes the batch synchronously on the calling thread.
        editor.commit();
    }
}
