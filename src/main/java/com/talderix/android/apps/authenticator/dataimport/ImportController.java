/*
 * Copies accounts from the earlier app's exported content provider into AccountDb, keeping any
 * account already stored under the same name, and reports back through the Listener. When at least
 * one account was added, it reports the import and offers an uninstall intent for the earlier app.
 * onFinished is called last on every path.
 */
package com.talderix.android.apps.authenticator.dataimport;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.talderix.android.apps.authenticator.AccountDb;
import com.talderix.android.apps.authenticator.testability.DependencyInjector;

/**
 * Imports the accounts of the earlier app, when it is installed, from the content provider it
 * exports (columns name, secret, type, counter), and then suggests uninstalling it.
 */
public class ImportController {
    static final String OLD_APP_PACKAGE = "com.talderix.android.apps.authenticator";
    static final Uri OLD_APP_ACCOUNTS = Uri.parse("content://" + OLD_APP_PACKAGE + ".export/accounts");

    public interface Listener {
        void onOldAppUninstallSuggested(Intent uninstallIntent);

        void onDataImported();

        void onFinished();
    }

    public void start(Context context, Listener listener) {
        try {
            // Throws when the earlier app isn't installed; the listener then hears only
            // onFinished.
            context.getPackageManager().getPackageInfo(OLD_APP_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onFinished();
            return;
        }
        AccountDb accountDb = DependencyInjector.getAccountDb();
        boolean imported = false;
        Cursor cursor = context.getContentResolver().query(OLD_APP_ACCOUNTS, null, null, null, null);
        // A null cursor from the resolver is treated as having no accounts.
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // Names already on this device are skipped, so their local secrets and
                    // counters are never overwritten.
                    if (!accountDb.nameExists(name)) {
                        // With no row under this name, update changes nothing and falls through to
                        // inserting a new row.
                        accountDb.update(name, cursor.getString(cursor.getColumnIndexOrThrow("secret")), name,
                                AccountDb.OtpType.fromValue(cursor.getInt(cursor.getColumnIndexOrThrow("type"))),
                                cursor.getInt(cursor.getColumnIndexOrThrow("counter")));
                        imported = true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (imported) {
            listener.onDataImported();
            listener.onOldAppUninstallSuggested(
                    new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + OLD_APP_PACKAGE)));
        }
        listener.onFinished();
    }
}
