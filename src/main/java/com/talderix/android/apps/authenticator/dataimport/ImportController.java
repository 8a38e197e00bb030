package com.talderix.android.apps.authenticator.dataimport;

import android.content.Context;
import android.content.Intent;

/**
 * Imports the accounts of the earlier app.
 */
public class ImportController {

    public interface Listener {
        void onOldAppUninstallSuggested(Intent uninstallIntent);

        void onDataImported();

        void onFinished();
    }

    public void start(Context context, Listener listener) {
        listener.onFinished();
    }
}
