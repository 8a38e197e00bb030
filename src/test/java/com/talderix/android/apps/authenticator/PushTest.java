/*
 * Checks how push messages arrive and what the main screen does with them. FCM messages and tokens
 * come in through service start intents, and JPush messages come in through broadcasts. Both paths
 * post a notification or save preferences and append to the shared static NotificationMessageList
 * that the main screen consumes for its popups. Because that list is static, reset() empties it
 * before each test.
 */
package com.talderix.android.apps.authenticator;

import static com.talderix.android.apps.authenticator.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Button;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.talderix.android.apps.authenticator.Common.DService;
import com.talderix.android.apps.authenticator.Common.NotificationMessage;
import com.talderix.android.apps.authenticator2.R;
import com.firebase.jobdispatcher.JobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Set;

import twofa.TwoFaService;

/** Push messages from FCM and JPush, and what the main screen makes of them. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The app's own package serves as the broadcast category and target package.
     */
    private static final String PACKAGE = "com.talderix.android.apps.authenticator2";
    /**
     * The queue is static, so a message from a service or receiver stays visible to the test and
     * to the main screen.
     */
    private static final List<NotificationMessage> QUEUE =
            com.talderix.android.apps.authenticator.Common.Settings.UserInfo.NotificationMessageList;

    @Before
    public void setUp() {
        reset();
    }

    @Test
    public void fcmDataMessageIsNotifiedAndQueuedAndTokensAreStored() {
        // An FCM data message delivered as a service start intent with its fields as extras.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Login").putExtra("body", "Body").putExtra("content", "Approve?")
                .putExtra("msgLevel", "high").putExtra("remark", "S-1").putExtra("accode", "ALICE"))
                .create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(context().getString(R.string.default_notification_channel_id), notification.getChannelId());
        assertEquals("Login", notification.extras.getString(Notification.EXTRA_TITLE));
        NotificationMessage queued = QUEUE.get(0);
        assertEquals("Approve?", queued.Message);
        // The level string high is expected to be queued as 0.
        assertEquals(Integer.valueOf(0), queued.MsgLevel);
        assertEquals("S-1", queued.Remark);
        assertEquals("ALICE", queued.Accode);
        // A second message with a content text and accode but no msgLevel.
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("title", "Login").putExtra("content", "Approve again?").putExtra("accode", "BOBBY"))
                .create().startCommand(0, 2);
        // The notification under id 0 now carries the second message's extras in its tap intent.
        Intent tapped = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("Approve again?", tapped.getStringExtra("content"));
        assertEquals("BOBBY", tapped.getStringExtra("accode"));

        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN)
                .putExtra("token", "new-token")).create().startCommand(0, 2);
        // A new token is stored under registration_id and marked as not yet saved.
        assertEquals("new-token", prefs().getString("registration_id", ""));
        assertFalse(prefs().getBoolean("saved_reg_id", true));

        // The instance-id token goes to a different key, DeviceID.
        Robolectric.buildService(MyFirebaseInstanceIDService.class,
                new Intent(FirebaseInstanceIdService.ACTION_INSTANCE_ID_EVENT).putExtra("token", "iid-token"))
                .create().startCommand(0, 3);
        assertEquals("iid-token", prefs().getString("DeviceID", ""));
    }

    private static void broadcast(String action, Intent extras) {
        // JPush actions share the cn.jpush.android.intent. prefix; the category and package limit
        // delivery to this app's receiver.
        context().sendBroadcast(new Intent(extras).setAction("cn.jpush.android.intent." + action)
                .addCategory(PACKAGE).setPackage(PACKAGE));
        // Robolectric delivers the broadcast on the main looper, so it has to be idled.
        idle();
    }

    @Test
    public void jpushMessageIsKeptAndOpeningStartsMainScreenWithIt() {
        // The JPush extra is a JSON string whose MsgLevel string 1 is expected in the queue as the
        // number 1.
        broadcast("MESSAGE_RECEIVED", new Intent().putExtra("cn.jpush.android.TITLE", "Login")
                .putExtra("cn.jpush.android.MESSAGE", "Approve?")
                .putExtra("cn.jpush.android.EXTRA", "{\"MsgLevel\":\"1\",\"Accode\":\"ALICE\",\"Remark\":\"S-1\"}"));
        NotificationMessage queued = QUEUE.get(0);
        assertEquals(Integer.valueOf(1), queued.MsgLevel);
        assertEquals("ALICE", queued.Accode);
        assertEquals("S-1", queued.Remark);

        // Opening the notification starts the main screen with the stored message and removes
        // content from preferences.
        broadcast("NOTIFICATION_OPENED", new Intent().putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AuthenticatorActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Approve?", opened.getStringExtra("content"));
        assertEquals(1, opened.getIntExtra("msgLevel", -1));
        assertEquals("S-1", opened.getStringExtra("remark"));
        assertFalse(prefs().contains("content"));

        // A second open finds nothing stored, so the screen starts with empty content and level 0.
        broadcast("NOTIFICATION_OPENED", new Intent().putExtra("cn.jpush.android.NOTIFICATION_ID", 7));
        Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("", again.getStringExtra("content"));
        assertEquals(0, again.getIntExtra("msgLevel", -1));
    }

    private static Dialog waitForDialogWith(int viewId) {
        // Polls until the newest dialog is showing and holds the given view, which identifies the
        // kind of popup.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(viewId) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void popupsShowAlertsApprovalsInAccountLanguageAndLinks() throws Exception {
        TwoFaService service = startService();
        acceptTerms();
        // MsgPopup is set before the main screen starts.
        prefs().edit().putInt("MsgPopup", 1).commit();
        bindAliceWithFcm();  // its notification row says English

        // A tapped notification's extras are queued like a received message.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<AuthenticatorActivity> main = startMain(new Intent().putExtra("title", "Hello").putExtra("content", "Plain message")
                .putExtra("msgLevel", 0));
        waitForAlert("Plain message");

        // ALICE is bound, so the approval popup uses English labels, and approving records T for
        // S-1001 on the service.
        QUEUE.add(new NotificationMessage("Login", "Approve login?", 1, "S-1001", "ALICE"));
        Dialog approval = waitForDialogWith(R.id.btnDeny);
        assertEquals("Approve", ((Button) approval.findViewById(R.id.btnApprove)).getText().toString());
        approval.findViewById(R.id.btnApprove).performClick();
        waitFor(() -> "T".equals(service.answer("S-1001")));

        // For BOBBY the popup is expected with Chinese labels; denying it brings up a second
        // dialog with the invalid-request text.
        QUEUE.add(new NotificationMessage("Login", "Approve login?", 1, "S-9999", "BOBBY"));
        Dialog chinese = waitForDialogWith(R.id.btnDeny);
        assertEquals("拒絕", ((Button) chinese.findViewById(R.id.btnDeny)).getText().toString());
        chinese.findViewById(R.id.btnDeny).performClick();
        Dialog invalid = waitForDialogWith(R.id.txtLoginMsg);
        assertEquals("此登入請求已失效。", text(invalid.getWindow().getDecorView(), R.id.txtLoginMsg));
        invalid.dismiss();

        // With level 2 the remark is a link, and the alert's neutral button opens it in a viewer.
        QUEUE.add(new NotificationMessage("News", "Read more", 2, "https://news.example/1", ""));
        waitForAlert("Read more").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://news.example/1", browser.getDataString());

        // Only threads named timerNotificationMsg that did not exist in the snapshot taken before
        // startMain are checked; join waits at most 2 s, so a timer still running then fails the
        // test.
        main.pause();  // no popup timer runs on until the screen resumes
        for (Thread timer : Thread.getAllStackTraces().keySet()) {
            if (timer.getName().equals("timerNotificationMsg") && !before.contains(timer)) {
                timer.join(2000);
                assertFalse(timer.isAlive());
            }
        }
    }

    @Test
    public void notificationsOffOffersTheirSettings() {
        acceptTerms();
        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // With notifications disabled, the main screen is expected to offer the system's
        // notification settings.
        shadowOf(manager).setNotificationsEnabled(false);
        AuthenticatorActivity activity = startMain().get();
        waitForAlert(activity.getString(R.string.NotificationSettingsMsg))
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        // The settings intent targets this app's package.
        assertEquals(PACKAGE, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void jobServiceFinishesAtOnceAndListenerIgnoresNotifications() {
        // The job service is expected to stop itself as soon as it runs.
        MyJobService job = Robolectric.buildService(MyJobService.class, new Intent(JobService.ACTION_EXECUTE))
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(job).isStoppedBySelf());
        DService listener = Robolectric.buildService(DService.class).create().get();
        // The listener must accept null notifications without throwing.
        listener.onNotificationPosted(null);
        listener.onNotificationRemoved(null);
    }
}
