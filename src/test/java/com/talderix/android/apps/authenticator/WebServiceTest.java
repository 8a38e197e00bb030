/*
 * Runs the app's screens under Robolectric against a TwoFaService each test starts, then checks
 * both what the screens show and what the service records for an account (device, lang,
 * functions). Tests put account links, scan results or extras from another app into
 * AuthenticatorActivity, or open it with a push id already present. They then wait on alerts, the
 * account database or the notification account list, because binding and registration finish off
 * the main thread. Accounts appear on screen and in the database under a masked name: CAROL is
 * listed as CXXOL and ALICE as AXXCE, the first letter and last two kept. On the service, the same
 * accounts stay under the plain name.
 */
package com.talderix.android.apps.authenticator;

import static com.talderix.android.apps.authenticator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.talderix.android.apps.authenticator.Common.Settings;
import com.talderix.android.apps.authenticator.connectivity.WebServiceFunction;
import com.talderix.android.apps.authenticator.testability.DependencyInjector;
import com.talderix.android.apps.authenticator2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import cn.jpush.android.api.JPushInterface;
import twofa.TwoFaService;

/** Screens that go through the 2FA web service, here its stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * Runs before every test, so each one begins from what reset() leaves, with the terms already
     * accepted.
     */
    @Before
    public void setUp() {
        reset();
        acceptTerms();
    }

    /**
     * Drops the controller. Tests that must later hand a second Intent to the same running
     * activity call startMain themselves and keep it.
     */
    private static AuthenticatorActivity startWith(Intent intent) {
        return startMain(intent).get();
    }

    /**
     * String.valueOf turns the alert's CharSequence message into a String, so assertEquals
     * compares it with getString's String. A missing message becomes "null" and fails the
     * comparison.
     */
    private static String errorMessage(Activity activity) {
        return String.valueOf(shadowOf(alertTitled(activity.getString(R.string.error_title))).getMessage());
    }

    /**
     * Each malformed link must raise its own error alert. A valid link then binds and is listed,
     * and a second link given to the running activity binds as well.
     */
    @Test
    public void linkIsCheckedThenBoundAndListed() throws Exception {
        startService();
        // Each row pairs a link with the name of the string expected as the error. The cases are
        // an unknown type "xotp", a missing secret, a secret with one character changed, no
        // companycode, and an hotp counter that is not a number.
        String[][] bad = {
                {"cqauth://xotp/CAROL?secret=KRSXG5CTMVRXEZLU&companycode=HK", "error_qr"},
                {"cqauth://totp/CAROL?companycode=HK", "error_uri"},
                {"cqauth://totp/CAROL?secret=KRBHL7WPXZMGSL5L&companycode=HK", "error_uri"},
                {"cqauth://totp/CAROL?secret=KRSXG5CTMVRXEZLU", "error_qr"},
                {"cqauth://hotp/CAROL?secret=KRSXG5CTMVRXEZLU&companycode=HK&counter=x", "error_qr"},
        };
        for (String[] link : bad) {
            Activity activity = startWith(new Intent(Intent.ACTION_VIEW, Uri.parse(link[0])));
            // Resolves the resource name at run time so the table can hold names. A misspelt name
            // gives id 0, and getString(0) then throws Resources.NotFoundException.
            int id = activity.getResources().getIdentifier(link[1], "string", activity.getPackageName());
            // The link is the assertion message, so a failure names the row that broke.
            assertEquals(link[0], activity.getString(id), errorMessage(activity));
        }
        ActivityController<AuthenticatorActivity> controller = startMain(new Intent(Intent.ACTION_VIEW,
                Uri.parse("cqauth://totp/CAROL?secret=KRSXG5CTMVRXEZLU&companycode=HK")));
        AuthenticatorActivity activity = controller.get();
        waitForAlert(activity.getString(R.string.binded_success));
        assertEquals("CXXOL", text(row(activity, 0), R.id.current_user));

        // newIntent reaches the already running activity through onNewIntent rather than a fresh
        // start.
        controller.newIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("cqauth://totp/ALICE?secret=" + ALICE_KEY + "&companycode=ES")));
        waitFor(() -> DependencyInjector.getAccountDb().nameExists("AXXCE"));
    }

    @Test
    public void coldStartFromLinkWithUnsavedFcmTokenBindsAndLists() throws Exception {
        TwoFaService service = startService();
        useFcm(FCM_TOKEN);
        AuthenticatorActivity activity = startWith(new Intent(Intent.ACTION_VIEW,
                Uri.parse("cqauth://totp/CAROL?secret=KRSXG5CTMVRXEZLU&companycode=HK")));
        waitForAlert(activity.getString(R.string.binded_success));
        // The service keeps the account under the plain name CAROL, while the screen lists CXXOL.
        assertEquals(FCM_TOKEN, service.account("CAROL").device);
        assertEquals("CXXOL", text(row(activity, 0), R.id.current_user));
    }

    @Test
    public void scannedLinkIsHandedBackBoundAndListed() throws Exception {
        startService();
        ActivityController<AuthenticatorActivity> controller = startMain();
        AuthenticatorActivity activity = controller.get();
        activity.findViewById(R.id.btnCircleAdd).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.scan_barcode).performClick();
        // Choosing scan starts the main activity again. Delivering that Intent with newIntent is
        // what leads it to start the scanner for a result.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivityPortrait.class.getName(), scan.intent.getComponent().getClassName());

        // Returns the link in the "SCAN_RESULT" extra with RESULT_OK, which is where the activity
        // reads the scanned text.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "cqauth://totp/ALICE?secret=" + ALICE_KEY + "&companycode=ES"));
        waitFor(() -> DependencyInjector.getAccountDb().nameExists("AXXCE"));
        assertEquals("AXXCE", text(row(activity, 0), R.id.current_user));
    }

    /**
     * Another app passes the account and setup code as the extras PHK_Key_Acc and
     * PHK_Key_SetupCode. After confirming, the first round reports binded_success and the second,
     * with the same extras, binded_already.
     */
    @Test
    public void otherAppBindsAfterConfirmThenIsAlreadyBound() throws Exception {
        startService();
        for (int result : new int[]{R.string.binded_success, R.string.binded_already}) {
            AuthenticatorActivity activity = startWith(new Intent()
                    .putExtra("PHK_Key_Acc", "ALICE").putExtra("PHK_Key_SetupCode", ALICE_KEY));
            idleFor(Duration.ofMillis(500));
            // The confirm message is formatted with the name as passed in, "ALICE", not the masked
            // form.
            waitForAlert(activity.getString(R.string.bind_device_msg, "ALICE"))
                    .getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            waitForAlert(activity.getString(result));
            Dialog progress = null;
            // Keeps the last ProgressDialog in show order. If none was shown, progress stays null
            // and the cast on the next line fails the test with a NullPointerException.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                progress = dialog instanceof ProgressDialog ? dialog : progress;
            }
            // The progress dialog must belong to this round's activity, not to one started in the
            // earlier round.
            assertSame(activity, ((ContextWrapper) progress.getContext()).getBaseContext());
        }
        assertEquals(AccountDb.OtpType.TOTP, DependencyInjector.getAccountDb().getType("AXXCE"));
    }

    /**
     * Notification.AccList turning non-empty marks the end of the startup registration. Tests use
     * it as the point after which the account's context menu items work.
     */
    private static AuthenticatorActivity startBoundWithFcm() {
        bindAliceWithFcm();
        AuthenticatorActivity activity = startMain().get();
        waitFor(() -> !Settings.UserInfo.Notification.AccList.isEmpty());
        return activity;
    }

    @Test
    public void notificationSettingsReachTheService() throws Exception {
        TwoFaService service = startService();
        AuthenticatorActivity activity = startBoundWithFcm();
        // Binding with an FCM token records FCM as the push type in preferences.
        assertEquals("FCM", prefs().getString("push_notification_type", ""));
        selectContextItem(activity, 0, R.string.notificationSetting);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals("AXXCE", text(settings.getWindow().getDecorView(), R.id.txtAccount));
        assertEquals("English", text(settings.getWindow().getDecorView(), R.id.txtLanguage));
        ToggleButton news = settings.findViewById(R.id.toggleNews);
        assertTrue(news.isChecked());
        news.performClick();
        settings.findViewById(R.id.toggleMsgPopup).performClick();
        settings.findViewById(R.id.fcmLanguagePanel).performClick();
        // The language picker is a new dialog. The test expects its second child to be the
        // language the service stores as ZH.
        LinearLayout languages = ShadowDialog.getLatestDialog().findViewById(R.id.SelectionPanel);
        languages.getChildAt(1).performClick();
        settings.dismiss();

        // The service is read by waiting, since the settings reach it asynchronously. Turning News
        // off is expected to leave functions at "C".
        waitFor(() -> "ZH".equals(service.account("ALICE").lang));
        assertEquals("C", service.account("ALICE").functions);
        // The message popup setting is kept only in local preferences, as 1 once turned on.
        assertEquals(1, prefs().getInt("MsgPopup", 0));
    }

    @Test
    public void announcementsListAndDetail() throws Exception {
        startService();
        AuthenticatorActivity activity = startBoundWithFcm();
        selectContextItem(activity, 0, R.string.announcement);
        AnnouncementActivity list = Robolectric.buildActivity(AnnouncementActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView listView = list.findViewById(R.id.listview);
        // The adapter is set only once the announcements have loaded, so the test waits before
        // reading rows.
        waitFor(() -> listView.getAdapter() != null);
        View item = listView.getAdapter().getView(1, null, listView);
        assertEquals("New app version", text(item, R.id.title));
        assertEquals("2026-12-01", text(item, R.id.date));
        assertEquals("18:30", text(item, R.id.time));

        // Clicking the first row starts the detail activity, which is built from that started
        // Intent.
        shadowOf(listView).performItemClick(0);
        AnnouncementDetailActivity detail = Robolectric.buildActivity(AnnouncementDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        WebView content = detail.findViewById(R.id.content);
        // The detail text arrives later through loadDataWithBaseURL, so the test waits for the
        // first load.
        waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
        assertEquals("<h2>Service window</h2><h4>Maintenance</h4><p>Logins pause for ten minutes.</p>",
                shadowOf(content).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void newVersionWarnsAndUpgradeMovesKeysThenRegisters() throws Exception {
        TwoFaService service = startService("version|1", "version|2");
        useFcm(FCM_TOKEN);
        // The account is first bound on the service under an older device id. Registration at
        // startup must then replace it with the FCM token.
        WebServiceFunction.BindUserDevice(context(), "ALICE", "old-device-0123456789abcdefghijklmnopq", ALICE_KEY);
        addAccount("AXXCE", ALICE_KEY, AccountDb.OtpType.TOTP);
        AuthenticatorActivity activity = startMain().get();
        // Lets the version check run, which starts about a second after the main screen.
        idleFor(Duration.ofSeconds(1));
        waitForAlert(activity.getString(R.string.WrongVersionMsg));
        waitFor(() -> FCM_TOKEN.equals(service.account("ALICE").device));
        assertEquals(1, prefs().getInt("appVersion", 0));
        idleFor(Duration.ofSeconds(1));
        waitFor(() -> !Settings.UserInfo.Notification.AccList.isEmpty());
    }

    @Test
    public void brokenTlsIsRetriedOnceThenFails() throws Exception {
        // Port 0 takes any free port, and binding to loopback keeps the server local. 50 is the
        // accept backlog.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answers = new Thread(() -> {  // each connection gets a plain HTTP reply, not TLS
            while (true) {
                // Closing the server in the finally block makes accept throw, which ends this
                // daemon thread.
                try (Socket socket = server.accept()) {
                    socket.getOutputStream().write("HTTP/1.1 400 Bad Request\r\n\r\n".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        });
        answers.setDaemon(true);
        answers.start();
        // The service address is a private static field, so reflection with a null instance reads
        // and replaces it. The finally block puts the old value back for later tests.
        Field address = WebServiceFunction.class.getDeclaredField("webService_2FA_uri");
        address.setAccessible(true);
        Object plain = address.get(null);
        address.set(null, "https://127.0.0.1:" + server.getLocalPort() + "/twofa.asmx");
        try {
            // Runs checkVersion on its own daemon thread, so a hang fails the test after ten
            // seconds with a TimeoutException instead of blocking it. "DC" is the result the test
            // expects once the TLS handshake fails.
            FutureTask<String> check = new FutureTask<>(() -> WebServiceFunction.checkVersion(context(), "1"));
            Thread thread = new Thread(check);
            thread.setDaemon(true);
            thread.start();
            assertEquals("DC", check.get(10, TimeUnit.SECONDS));
        } finally {
            address.set(null, plain);
            server.close();
        }
    }

    @Test
    public void changedJPushIdIsRegisteredInTheDeviceLanguage() throws Exception {
        TwoFaService service = startService();
        WebServiceFunction.BindUserDevice(context(), "ALICE", JPushInterface.getRegistrationID(context()), ALICE_KEY);
        // Storing a different id than the current one makes the app see the JPush id as changed at
        // startup.
        prefs().edit().putString("jpush_reg_id", "old-jpush-id").commit();
        Locale locale = Locale.getDefault();
        // With a Chinese default locale, registration is expected to send ZH. The finally block
        // restores the locale, because other tests expect English.
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            startMain();  // registers at once; the version check, a second later, is not run
            waitFor(() -> "ZH".equals(service.account("ALICE").lang));
            waitFor(() -> !Settings.UserInfo.Notification.AccList.isEmpty());  // registration done
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void jpushIdIsRegisteredAndAccountRowComesBackAfterRestart() throws Exception {
        TwoFaService service = startService();
        EnterKeyActivity enterKey = EnterKeyActivityTest.openFromMainScreen();
        String jpushId = JPushInterface.getRegistrationID(context());
        // Opening the main screen stores the JPush registration id in preferences. The test waits
        // for that before submitting a key.
        waitFor(() -> jpushId.equals(prefs().getString("jpush_reg_id", "")));
        assertEquals("JPush", prefs().getString("push_notification_type", ""));
        // The name is entered in lower case, yet the service records the account as ALICE with the
        // JPush id as its device.
        EnterKeyActivityTest.submit(enterKey, "alice", ALICE_KEY);
        waitFor(enterKey::isFinishing);
        assertEquals(jpushId, service.account("ALICE").device);

        reset();  // a new start of the app
        AuthenticatorActivity activity = startMain().get();
        waitFor(() -> !Settings.UserInfo.Notification.AccList.isEmpty());
        selectContextItem(activity, 0, R.string.notificationSetting);
        Dialog settings = ShadowDialog.getLatestDialog();
        assertEquals("AXXCE", text(settings.getWindow().getDecorView(), R.id.txtAccount));
        settings.findViewById(R.id.toggleNews).performClick();
        settings.dismiss();
        // After the restart, changing News still reaches the service, showing the account and its
        // registration came back.
        waitFor(() -> "C".equals(service.account("ALICE").functions));
    }
}
