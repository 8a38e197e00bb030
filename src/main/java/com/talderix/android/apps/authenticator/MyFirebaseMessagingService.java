package com.talderix.android.apps.authenticator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.talderix.android.apps.authenticator.Common.NotificationMessage;
import com.talderix.android.apps.authenticator.Common.Settings;
import com.talderix.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.talderix.android.apps.authenticator2.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    private CallWebServiceAsyncTask pbTask;


    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "FCM From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            handleDataNow(remoteMessage);
        }
        // Otherwise check if message contains a notification payload.
        else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Reads the data payload and shows it as a notification.
     */
    private void handleDataNow(RemoteMessage remoteMessage) {

        String content = remoteMessage.getData().get("content");
        String title = remoteMessage.getData().get("title");
        String body = remoteMessage.getData().get("body");

        // msgLevel stays 0 when the field is missing or not a number, since parseInt throws and
        // the exception is swallowed.
        Integer msgLevel = 0;
        String remark = "";
        String _msgLevel = remoteMessage.getData().get("msgLevel");
        try {
            msgLevel = Integer.parseInt(_msgLevel);
        } catch (Exception e) {
        }
        Log.d("msgLevel", String.valueOf(_msgLevel));
        remark = remoteMessage.getData().get("remark");
        // A null or empty remark or accode becomes "". Title, body and content may still be null.
        if (TextUtils.isEmpty(remark)){
            remark ="";
        }
        String accode = remoteMessage.getData().get("accode");
        if (TextUtils.isEmpty(accode)){
            accode ="";
        }

        sendNotificationChannel(title, body, content, msgLevel, remark, accode);

    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotificationChannel(String title, String body, String messageBody, Integer msgLevel, String remark, String accode) {

        Intent intent = new Intent(this, AuthenticatorActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("content", messageBody);
        intent.putExtra("remark", remark);
        intent.putExtra("msgLevel", msgLevel);
        intent.putExtra("accode", accode);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 means each new message reuses the same PendingIntent slot, so
        // FLAG_UPDATE_CURRENT puts this message's extras in it. FLAG_IMMUTABLE is required for
        // recent Android targets.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_noti)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again is harmless, but it does not change that
            // channel's importance.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Acme Notification",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // A fixed ID of 0 means each message replaces the previous notification.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        NotificationMessage msgObj = new NotificationMessage(title, messageBody, msgLevel, remark, accode);
        // Every received data message is also appended to the shared in-memory list.
        Settings.UserInfo.NotificationMessageList.add(msgObj);
    }

    /**
     * There are two scenarios when onNewToken is called:
     * 1) When a new token is generated on initial app startup
     * 2) Whenever an existing token is changed
     * Under #2, there are three scenarios when the existing token is changed:
     * A) App is restored to a new device
     * B) User uninstalls/reinstalls the app
     * C) User clears app data
     */
    @Override
    public void onNewToken(String s) {
        // The token is only stored locally here. sendRegistrationToServer is not called.
        Log.d(TAG, "FCM Refreshed token: " + s);

        saveDeviceID(s);
    }

    /**
     * Sets the notification language from the device locale and saves the token locally.
     *
     * @param token The new token.
     */
    protected void sendRegistrationToServer(String token) {
        // Both Chinese locales map to "ZH"; every other language maps to "EN".
        String lang = "EN";
        if (Locale.getDefault().getLanguage().equals(Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            lang = "ZH";
            Settings.UserInfo.Notification.Language = lang;
        } else if (Locale.getDefault().getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
            lang = "ZH";
            Settings.UserInfo.Notification.Language = lang;
        } else {
            Settings.UserInfo.Notification.Language = lang;
        }

        saveDeviceID(token);
    }

    private void saveDeviceID(String token) {
        Log.d(TAG, "saved pref");
        SharedPreferences settings = getSharedPreferences("CQPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("registration_id", token);
        // Every new token resets the saved flag to false, both in memory and in preferences.
        AuthenticatorActivity.Device.IsDeviceIDSaved = false;
        editor.putBoolean("saved_reg_id", AuthenticatorActivity.Device.IsDeviceIDSaved);
        AuthenticatorActivity.Device.DeviceID = token;

        // commit writes to disk synchronously before returning.
        editor.commit();
    }

    public static void clearNotifications(Context context) {
        // This cancels all of this app's notifications. Failures are printed, not rethrown.
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
