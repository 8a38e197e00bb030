/*
 * Receives JPush broadcasts and branches on the intent action. A custom message has its JSON extra
 * parsed for level, account code and remark. It is then written to preferences and appended to the
 * process-wide list in Settings.UserInfo. When the user opens a notification, the stored message
 * is read back, its keys are removed, and AuthenticatorActivity is started with it as extras. A
 * message therefore has to be received before its notification is opened, or the activity gets
 * empty strings and level 0.
 */
package com.talderix.android.apps.authenticator.Common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.talderix.android.apps.authenticator.AuthenticatorActivity;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MyJPushReceiver extends BroadcastReceiver {
    private static final String TAG = "Poems JPush";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any exception ends handling of this broadcast and is only logged. For example, an intent
        // with no extras gives a null bundle, and printBundle fails on it right away.
        try {
            Bundle bundle = intent.getExtras();
            Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

            if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
                String regId = bundle.getString("cn.jpush.android.REGISTRATION_ID");
                Log.d(TAG, "[MyReceiver] 接收JPUSH Registration Id : " + regId);
            } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 接收到推送下?的自定?消息: " + bundle.getString("cn.jpush.android.MESSAGE"));
                // These defaults stay in place when there is no extra or when parsing fails.
                Integer iMsgLevel = 0;
                String iAccode = "", iRemark = "";
                if (bundle.getString("cn.jpush.android.EXTRA") != null) {
                    //parsing JPUSH data
                    Log.d("MsgLevel", bundle.getString("cn.jpush.android.EXTRA"));

                    String extra = bundle.getString("cn.jpush.android.EXTRA");

                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(extra);
                        // A missing MsgLevel makes getString throw, and a non-numeric one makes
                        // parseInt throw, both caught below. Because MsgLevel is read first,
                        // either failure leaves Accode and Remark empty. For example,
                        // {"MsgLevel":"2","Accode":"A1"} gives level 2, accode "A1", and remark
                        // "", since optString returns "" for absent keys.
                        iMsgLevel = Integer.parseInt(jsonObject.getString("MsgLevel"));
                        iAccode = jsonObject.optString("Accode");
                        iRemark = jsonObject.optString("Remark");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Only the latest message is kept, because each new one overwrites these keys.
                SharedPreferences settings = context.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("title", bundle.getString("cn.jpush.android.TITLE"));
                editor.putString("content", bundle.getString("cn.jpush.android.MESSAGE"));
                editor.putInt("msgLevel", iMsgLevel);
                editor.putString("accode", iAccode);
                editor.putString("remark", iRemark);
                // apply writes asynchronously; the NOTIFICATION_OPENED branch later reads these
                // same five keys.
                editor.apply();

                // Both branches append the same way. A message with a title uses the five-argument
                // constructor; otherwise only the message text and level are kept.
                boolean isAppForeground = isAppForground(context);
                if (isAppForeground) {
                    // The shared static list grows by one entry for each received message for as
                    // long as the process lives.
                    if (bundle.getString("cn.jpush.android.TITLE") != null)
                        Settings.UserInfo.NotificationMessageList.add(new NotificationMessage(bundle.getString("cn.jpush.android.TITLE"), bundle.getString("cn.jpush.android.MESSAGE"),
                                iMsgLevel, iRemark, iAccode));
                    else
                        Settings.UserInfo.NotificationMessageList.add(new NotificationMessage(bundle.getString("cn.jpush.android.MESSAGE"), iMsgLevel));
                } else {
                    if (bundle.getString("cn.jpush.android.TITLE") != null) {
                        Settings.UserInfo.NotificationMessageList.add(new NotificationMessage(bundle.getString("cn.jpush.android.TITLE"), bundle.getString("cn.jpush.android.MESSAGE"),
                                iMsgLevel, iRemark, iAccode));
                    } else {
                        Settings.UserInfo.NotificationMessageList.add(new NotificationMessage(bundle.getString("cn.jpush.android.MESSAGE"), iMsgLevel));
                    }
                }
            } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
                // Bundle.getInt returns 0 when the key is absent.
                int notifactionId = bundle.getInt("cn.jpush.android.NOTIFICATION_ID");
                Log.d(TAG, "[MyReceiver] 接收到推送的通知的ID: " + notifactionId);

            } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用戶打開了通知");
                //when user click on notification from statusbar, it launch activity
                Intent i = new Intent();
                // Targets the activity by explicit class name inside this app's own package.
                i.setClassName(context.getPackageName(), AuthenticatorActivity.class.getName());
                SharedPreferences settings = context.getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
                // Each default is used when nothing was stored, or when a previous open already
                // consumed the stored message.
                String title = settings.getString("title", "");
                String content = settings.getString("content", "");
                Integer msgLevel = settings.getInt("msgLevel", 0);
                String accode = settings.getString("accode", "");
                String remark = settings.getString("remark", "");
                SharedPreferences.Editor editor = settings.edit();
                // Removing the keys after reading means a second opened notification, with no new
                // message in between, gets defaults instead of the same content again.
                editor.remove("title");
                editor.remove("content");
                editor.remove("msgLevel");
                editor.remove("accode");
                editor.remove("remark");
                editor.apply();
                i.putExtra("msgLevel", msgLevel);
                i.putExtra("title", title);
                i.putExtra("content", content);
                i.putExtra("remark", remark);
                i.putExtra("accode", accode);

                // NEW_TASK is required to start an activity from a receiver's non-activity
                // context; CLEAR_TOP brings an existing instance forward and finishes activities
                // above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
                Log.d(TAG, "[MyReceiver] 用?收到到RICH PUSH CALLBACK: " + bundle.getString("cn.jpush.android.EXTRA"));

            } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
                // Reads false when the extra is absent.
                boolean connected = intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
                Log.w(TAG, "[MyReceiver]" + intent.getAction() + " connected state change to " + connected);
            } else {
                Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // checking is app in forground
    public boolean isAppForground(Context mContext) {
        // Returns false only when the top task's top activity belongs to another package. An empty
        // task list counts as foreground.
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> l = am.getRunningTasks(1);
        if (!l.isEmpty()) {
            ComponentName cn = l.get(0).topActivity;
            if (!cn.getPackageName().equals(mContext.getPackageName()))
                return false;
        }
        return true;
    }

    // Print all extras. Value may be byte array.
    private static String printBundle(Bundle bundle) {
        // Builds one line per bundle key and reads the notification id and connection flag with
        // their typed getters. An EXTRA JSON object is expanded into one line per JSON key; for
        // example, {"MsgLevel":"1"} yields "key:cn.jpush.android.EXTRA, value: [MsgLevel - 1]". An
        // empty EXTRA is logged and skipped, and malformed JSON adds nothing.
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            if (key.equals("cn.jpush.android.NOTIFICATION_ID")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
            } else if (key.equals("cn.jpush.android.CONNECTION_CHANGE")) {
                sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
            } else if (key.equals("cn.jpush.android.EXTRA")) {
                if (TextUtils.isEmpty(bundle.getString("cn.jpush.android.EXTRA"))) {
                    Log.i(TAG, "This message has no Extra data");
                    continue;
                }

                try {
                    JSONObject json = new JSONObject(bundle.getString("cn.jpush.android.EXTRA"));
                    Iterator<String> it = json.keys();

                    while (it.hasNext()) {
                        String myKey = it.next();
                        sb.append("\nkey:" + key + ", value: [" + myKey + " - " + json.optString(myKey) + "]");
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Get message extra JSON error!");
                }

            } else {
                sb.append("\nkey:" + key + ", value:" + bundle.get(key));
            }
        }
        return sb.toString();
    }
}
