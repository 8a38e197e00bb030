/*
 * Checks the import from an earlier app. When a package with the earlier name is installed and its
 * export provider holds accounts, starting the main screen copies those accounts into the account
 * database, lists them and offers to uninstall that package. When the package is absent, the main
 * screen stays on its empty state and shows no uninstall dialog.
 */
package com.talderix.android.apps.authenticator;

import static com.talderix.android.apps.authenticator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import oldapp.AccountExportProvider;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    @Before
    public void setUp() {
        reset();
        // Every test here starts the main screen with the terms already accepted.
        acceptTerms();
    }

    @Test
    public void accountsOfEarlierAppAreListedAndItsUninstallOffered() throws Exception {
        PackageInfo oldApp = new PackageInfo();
        oldApp.packageName = "com.talderix.android.apps.authenticator";
        // Registering this package record in the shadow package manager makes the earlier app look
        // installed to the code under test.
        shadowOf(context().getPackageManager()).installPackage(oldApp);
        Robolectric.setupContentProvider(AccountExportProvider.class, AccountExportProvider.AUTHORITY);
        Uri accounts = Uri.parse("content://" + AccountExportProvider.AUTHORITY + "/accounts");
        // Each row holds a name, a type and a counter; the row with type 1 and counter 4 is
        // expected back as a HOTP account with counter 4.
        for (Object[] account : new Object[][]{{"old-time", 0, 0}, {"old-counter", 1, 4}}) {
            ContentValues values = new ContentValues();
            values.put("name", (String) account[0]);
            values.put("secret", RFC_SECRET);
            values.put("type", (Integer) account[1]);
            values.put("counter", (Integer) account[2]);
            context().getContentResolver().insert(accounts, values);
        }

        AuthenticatorActivity activity = startMain().get();
        AccountDb db = DependencyInjector.getAccountDb();
        assertEquals(AccountDb.OtpType.HOTP, db.getType("old-counter"));
        assertEquals(Integer.valueOf(4), db.getCounter("old-counter"));
        // The list is expected to show old-counter in the first row and old-time in the second.
        assertEquals("old-counter", text(row(activity, 0), R.id.current_user));
        assertEquals("old-time", text(row(activity, 1), R.id.current_user));
        // The TOTP row is compared because getNextCode on a HOTP account would advance its stored
        // counter and change the expected value.
        assertEquals(DependencyInjector.getOtpProvider().getNextCode("old-time"), text(row(activity, 1), R.id.pin_value));

        // The uninstall offer is found by its title, and its positive button must start a delete
        // intent for the earlier package.
        alertTitled(activity.getString(R.string.dataimport_import_succeeded_uninstall_dialog_title))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.talderix.android.apps.authenticator", uninstall.getDataString());
    }

    @Test
    public void withoutEarlierAppNothingChanges() {
        AuthenticatorActivity activity = startMain().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_no_accounts).getVisibility());
        // The null check stops == from unboxing a missing dialog id, which would throw.
        assertFalse(shadowOf(activity).getLastShownDialogId() != null
                && shadowOf(activity).getLastShownDialogId() == AuthenticatorActivity.DIALOG_ID_UNINSTALL_OLD_APP);
    }
}
