/*
 * Collects the steps the tests share: clearing static state, starting the web service from an
 * edited copy of its data file, setting up FCM and a bound account, and starting the main screen.
 * It also provides polling helpers that idle Robolectric's main looper while background threads
 * work, and helpers that lay out list rows and find dialogs or menu items. Activities started
 * through startMain are kept in STARTED so that reset() can finish them.
 */
package com.talderix.android.apps.authenticator;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talderix.android.apps.authenticator.Common.Settings;
import com.talderix.android.apps.authenticator.connectivity.WebServiceFunction;
import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator2.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import twofa.TwoFaService;

/** Shared steps of the tests: accounts, the main screen, its rows and context menu. */
final class TestSupport {
    /** RFC 4226 / RFC 6238 test key "12345678901234567890" in Base32. */
    static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

    /**
     * The key bound to ALICE on the service; bindAliceWithFcm stores it locally as AXXCE.
     */
    static final String ALICE_KEY = "JBSWY3DPEHPK3PXP";
    static final String FCM_TOKEN = "fcm-token-0123456789abcdefghijklmnopqrstuvwxyz";
    /**
     * Kept across tests so that the next startService stops the previous instance first.
     */
    static TwoFaService service;
    /**
     * Main screens started by startMain, which reset() finishes.
     */
    private static final List<Activity> STARTED = new ArrayList<>();

    private TestSupport() {
    }

    /** Clears the app's process-wide state, which outlives a test's Application. */
    static void reset() {
        // Activities are finished before the list is cleared, so none is left running unseen.
        for (Activity activity : STARTED) {
            activity.finish();
        }
        STARTED.clear();
        Settings.UserInfo.Notification.Type = "";
        Settings.UserInfo.Notification.DeviceID = "";
        Settings.UserInfo.Notification.JPushDeviceID = "";
        Settings.UserInfo.Notification.AccList.clear();
        Settings.UserInfo.NotificationMessageList.clear();
        AuthenticatorActivity.Device.DeviceID = "";
        AuthenticatorActivity.Device.JPushDeviceID = "";
        AuthenticatorActivity.mAccount = "";
        AuthenticatorActivity.mManualSetupCode = "";
    }

    /**
     * Starts a fresh 2FA web service stand-in where twofa.service.url points, from its data file
     * with each pair of strings replaced.
     */
    static TwoFaService startService(String... replacements) throws Exception {
        if (service != null) {
            // The previous instance is stopped before a new one is created on the same port.
            service.stop();
        }
        String data = new String(Files.readAllBytes(Paths.get(TwoFaService.DEFAULT_DATA)), StandardCharsets.UTF_8);
        // Replacements come in pairs of search text and new text, applied in order; an odd count
        // throws ArrayIndexOutOfBoundsException at replacements[i + 1].
        for (int i = 0; i < replacements.length; i += 2) {
            data = data.replace(replacements[i], replacements[i + 1]);
        }
        // The edited data goes to a temp file, so the default data file stays unchanged.
        Path file = Files.createTempFile("twofa", ".txt");
        Files.write(file, data.getBytes(StandardCharsets.UTF_8));
        // The port is taken from the twofa.service.url system property.
        service = new TwoFaService(URI.create(System.getProperty("twofa.service.url")).getPort(), file);
        return service;
    }

    /** Uses FCM: Play services installed and a stored token. */
    static void useFcm(String token) {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = Utilities.PLAY_SERVICES_PACKAGE;
        // The Play services package has to be present for FCM to be used.
        shadowOf(context().getPackageManager()).installPackage(playServices);
        prefs().edit().putString("registration_id", token).commit();
    }

    /** ALICE bound on the service to this device's FCM token, and stored here as AXXCE. */
    static void bindAliceWithFcm() {
        useFcm(FCM_TOKEN);
        // ALICE is bound on the service with the FCM token before the matching account is added
        // locally.
        WebServiceFunction.BindUserDevice(context(), "ALICE", FCM_TOKEN, ALICE_KEY);
        addAccount("AXXCE", ALICE_KEY, AccountDb.OtpType.TOTP);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 s with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        // The looper is idled once before the first check, so a condition that holds right after
        // pending work returns without sleeping.
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The 20 ms pause lets background threads progress between looper runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Waits for an alert dialog with that message. */
    static AlertDialog waitForAlert(String message) {
        // A one-element array lets the lambda hand back the dialog it found.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // Only a showing AlertDialog counts; String.valueOf turns a null message into the
                // text null.
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's preferences file. */
    static SharedPreferences prefs() {
        // The app reads its settings from the CQPrefsFile preferences file.
        return context().getSharedPreferences("CQPrefsFile", Context.MODE_PRIVATE);
    }

    static void acceptTerms() {
        // AcceptedTC set to T marks the terms as accepted.
        prefs().edit().putString("AcceptedTC", "T").commit();
    }

    static void addAccount(String name, String secret, AccountDb.OtpType type) {
        // The name is passed twice, and the counter starts at DEFAULT_HOTP_COUNTER.
        DependencyInjector.getAccountDb().update(name, secret, name, type, AccountDb.DEFAULT_HOTP_COUNTER);
    }

    static ActivityController<AuthenticatorActivity> startMain() {
        return startMain(null);
    }

    /** Starts the main screen; reset() finishes it, so that its popup timer stops polling. */
    static ActivityController<AuthenticatorActivity> startMain(Intent intent) {
        ActivityController<AuthenticatorActivity> controller =
                Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
        // Recorded so that reset() can finish it.
        STARTED.add(controller.get());
        // Work the screen posts during start runs before the controller is returned.
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static View row(AuthenticatorActivity activity, int position) {
        // A ListView creates no child rows until it is measured and laid out, so it is given an
        // exact 480 by 800 pixel size first.
        ListView list = activity.findViewById(R.id.user_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // getChildAt indexes only the rows that fit in 800 pixels, so a position past them fails
        // the assertNotNull.
        View row = list.getChildAt(position);
        assertNotNull("no row " + position, row);
        return row;
    }

    static String text(View parent, int id) {
        // Assumes the view with that id exists and is a TextView.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Opens the row's menu with its menu button and picks the item with that title. */
    static void selectContextItem(AuthenticatorActivity activity, int position, int titleId) {
        row(activity, position).findViewById(R.id.btnMenu).performClick();
        idle();
        // The menu button's dialog is taken to be the newest one.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        String title = activity.getString(titleId);
        // The first adapter item whose text equals the title is clicked.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The last shown alert dialog with that title. */
    static AlertDialog alertTitled(String title) {
        AlertDialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The loop never stops early, so a later match in getShownDialogs replaces an earlier
            // one.
            if (dialog instanceof AlertDialog
                    && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                found = (AlertDialog) dialog;
            }
        }
        assertNotNull("no dialog " + title, found);
        return found;
    }
}
