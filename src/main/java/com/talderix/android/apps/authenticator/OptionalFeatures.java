package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

/**
 * Hooks of the main screen that this build leaves at their plain behaviour.
 */
public class OptionalFeatures {

    public void onAuthenticatorActivityCreated(AuthenticatorActivity activity) {
    }

    public void onAuthenticatorActivityAccountSaved(Context context, String account) {
    }

    /** Tells the user why no next code could be made. */
    public void onAuthenticatorActivityGetNextOtpFailed(AuthenticatorActivity activity, String accountName,
                                                         OtpSourceException exception) {
        Log.e("OptionalFeatures", "Next code for " + accountName + " failed", exception);
        Toast.makeText(activity, exception.getMessage(), Toast.LENGTH_LONG).show();
    }

    /** False: the scan result is not handled here. */
    public boolean interpretScanResult(Context context, Uri scanResult) {
        return false;
    }

    public String appendDataImportLearnMoreLink(Context context, String text) {
        return text;
    }

    /** Null: no dialog of its own. */
    public Dialog onAuthenticatorActivityCreateDialog(AuthenticatorActivity activity, int id) {
        return null;
    }

    public void onDataImportedFromOldApp(Activity activity) {
    }
}
