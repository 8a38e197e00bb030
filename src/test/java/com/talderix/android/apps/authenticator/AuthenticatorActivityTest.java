/*
 * Robolectric tests of the main account screen, driven through the TestSupport helpers. They cover
 * the terms dialog, the account list with its codes, the counter-based next-code button and its
 * timeouts, the context-menu actions copy, check code, rename and remove, the theme switch and the
 * settings item. Each test reads state back through DependencyInjector, the shared preferences and
 * the shadows of the platform services.
 */
package com.talderix.android.apps.authenticator;

import static com.talderix.android.apps.authenticator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.view.View;

import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextThemeWrapper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AuthenticatorActivityTest {

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void termsShownUntilAcceptedAndRejectCloses() {
        AuthenticatorActivity first = startMain().get();
        // Declining the terms dialog must store F under AcceptedTC and close the screen.
        alertTitled(first.getString(R.string.terms_preference_title)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("F", prefs().getString("AcceptedTC", ""));
        assertTrue(first.isFinishing());

        // After a refusal, a new launch still shows the terms; accepting them stores T and leaves
        // the screen running.
        AuthenticatorActivity second = startMain().get();
        alertTitled(second.getString(R.string.terms_preference_title)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("T", prefs().getString("AcceptedTC", ""));
        assertFalse(second.isFinishing());
    }

    @Test
    public void listShowsEachAccountWithItsCurrentCode() throws Exception {
        acceptTerms();
        AuthenticatorActivity empty = startMain().get();
        // With no accounts the placeholder view is visible; after one is added, a newly started
        // screen hides it.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.content_no_accounts).getVisibility());

        addAccount("alice", RFC_SECRET, AccountDb.OtpType.TOTP);
        AuthenticatorActivity activity = startMain().get();
        assertEquals(View.GONE, activity.findViewById(R.id.content_no_accounts).getVisibility());
        View row = row(activity, 0);
        assertEquals("alice", text(row, R.id.current_user));
        // For a time-based account getNextCode changes nothing stored, so calling it here to
        // compute the expected code doesn't disturb the row.
        assertEquals(DependencyInjector.getOtpProvider().getNextCode("alice"), text(row, R.id.pin_value));
        assertEquals(View.VISIBLE, row.findViewById(R.id.countdown_icon).getVisibility());
        // Time-based rows show the countdown pie and hide the next-code button.
        assertEquals(View.GONE, row.findViewById(R.id.next_otp).getVisibility());
    }

    @Test
    public void nextCodeAdvancesCounterRestsAndIsBlankedLater() {
        acceptTerms();
        addAccount("bob", RFC_SECRET, AccountDb.OtpType.HOTP);
        AuthenticatorActivity activity = startMain().get();
        View row = row(activity, 0);
        // A counter-based row stays blank until its button is pressed.
        assertEquals(activity.getString(R.string.empty_pin), text(row, R.id.pin_value));

        row.findViewById(R.id.next_otp).performClick();
        row = row(activity, 0);
        assertEquals("287082", text(row, R.id.pin_value));  // RFC 4226, counter 1
        // One click moves the stored counter from 0 to 1, matching the code for counter 1 above.
        assertEquals(Integer.valueOf(1), DependencyInjector.getAccountDb().getCounter("bob"));
        assertFalse(row.findViewById(R.id.next_otp).isEnabled());

        // The button is expected back within five seconds, and the code is expected to be blanked
        // within two minutes.
        idleFor(Duration.ofSeconds(5));
        assertTrue(row(activity, 0).findViewById(R.id.next_otp).isEnabled());
        idleFor(Duration.ofMinutes(2));
        assertEquals(activity.getString(R.string.empty_pin), text(row(activity, 0), R.id.pin_value));
    }

    @Test
    public void copyPutsCodeOnClipboardAndStartsTradingApp() {
        acceptTerms();
        addAccount("alice", RFC_SECRET, AccountDb.OtpType.TOTP);
        // A launcher activity of a trading app is registered with the shadow package manager so
        // that the copy action has an app to start.
        ComponentName trading = new ComponentName("com.hk.poems.poemsMobileFX", "com.hk.poems.poemsMobileFX.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(trading);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(trading, launcher);
        AuthenticatorActivity activity = startMain().get();
        String pin = text(row(activity, 0), R.id.pin_value);

        selectContextItem(activity, 0, R.string.copy_to_clipboard);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copying also starts that app, passing the code in the extra 2FA_Token.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.hk.poems.poemsMobileFX", started.getComponent().getPackageName());
        assertEquals(pin, started.getStringExtra("2FA_Token"));
    }

    @Test
    public void checkCodeShowsCounterZeroCodeWithoutAdvancing() {
        acceptTerms();
        addAccount("bob", RFC_SECRET, AccountDb.OtpType.HOTP);
        AuthenticatorActivity activity = startMain().get();
        selectContextItem(activity, 0, R.string.check_code_menu_item);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CheckCodeActivity.class.getName(), started.getComponent().getClassName());

        CheckCodeActivity check = Robolectric.buildActivity(CheckCodeActivity.class, started).setup().get();
        assertEquals("bob", text(check.getWindow().getDecorView(), R.id.check_code_account));
        // 755224 is the RFC 4226 value for counter 0 of the key whose counter-1 code is checked in
        // the previous test; the stored counter must still be 0 afterwards.
        assertEquals("755224", text(check.getWindow().getDecorView(), R.id.check_code_value));
        assertEquals(Integer.valueOf(0), DependencyInjector.getAccountDb().getCounter("bob"));
    }

    @Test
    public void renameMovesAccountButRefusesTakenName() {
        acceptTerms();
        addAccount("alice", RFC_SECRET, AccountDb.OtpType.TOTP);
        addAccount("bob", RFC_SECRET, AccountDb.OtpType.HOTP);
        AuthenticatorActivity activity = startMain().get();
        String first = text(row(activity, 0), R.id.current_user);
        // AccountDb's name query has no ORDER BY, so the test reads which account sits in row 0
        // and renames it to the other one.
        String other = first.equals("alice") ? "bob" : "alice";

        rename(activity, other);
        // Renaming onto a taken name shows the error toast and leaves the account under its old
        // name.
        assertEquals(activity.getString(R.string.error_exists), ShadowToast.getTextOfLatestToast());
        assertTrue(DependencyInjector.getAccountDb().nameExists(first));

        // A free name moves the row, with its secret, and leaves the old name absent.
        rename(activity, "carol");
        AccountDb db = DependencyInjector.getAccountDb();
        assertFalse(db.nameExists(first));
        assertTrue(db.nameExists("carol"));
        assertEquals(RFC_SECRET, db.getSecret("carol"));
    }

    /**
     * Opens the rename dialog for the account in row 0, types the new name and confirms.
     */
    private static void rename(AuthenticatorActivity activity, String newName) {
        selectContextItem(activity, 0, R.string.rename);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.rename_edittext)).setText(newName);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void removeAfterConfirmDeletesAccount() {
        acceptTerms();
        addAccount("alice", RFC_SECRET, AccountDb.OtpType.TOTP);
        AuthenticatorActivity activity = startMain().get();
        selectContextItem(activity, 0, R.string.context_menu_remove_account);
        // The confirmation dialog's title includes the account name, so the dialog is found by
        // that formatted title.
        alertTitled(activity.getString(R.string.remove_account_dialog_title, "alice"))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(DependencyInjector.getAccountDb().nameExists("alice"));
        // Removing the only account brings back the no-accounts placeholder.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.content_no_accounts).getVisibility());
    }

    @Test
    public void themeItemSwapsThemeForEveryScreen() {
        acceptTerms();
        ActivityController<AuthenticatorActivity> controller = startMain();
        assertEquals(R.style.AuthenticatorTheme, themeOf(controller.get()));
        shadowOf(controller.get()).clickMenuItem(R.id.lightMode);
        idle();
        // The light item stores 2 under Theme, and a settings screen built afterwards must pick up
        // the light theme too.
        assertEquals(2, prefs().getInt("Theme", 1));
        assertEquals(R.style.AuthenticatorThemeLight, themeOf(controller.get()));
        assertEquals(R.style.AuthenticatorThemeLight,
                themeOf(Robolectric.buildActivity(SettingsActivity.class).setup().get()));
    }

    private static int themeOf(Activity activity) {
        // Reads, through the shadow, the theme resource last passed to setTheme.
        return ((ShadowContextThemeWrapper) Shadow.extract(activity)).callGetThemeResId();
    }

    @Test
    public void settingsItemOpensPreferences() {
        acceptTerms();
        AuthenticatorActivity activity = startMain().get();
        shadowOf(activity).clickMenuItem(R.id.settings);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
        // The opened settings screen must contain the terms preference.
        assertNotNull(settings.getPreferenceScreen().findPreference("terms"));
    }
}
