package com.talderix.android.apps.authenticator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.webkit.WebView;

import com.talderix.android.apps.authenticator2.R;

/**
 * Small helpers shared by the screens.
 */
public class Utilities {
    static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static long secondsToMillis(long seconds) {
        return seconds * 1000;
    }

    public static boolean isNullOrEmptyOrWhitespace(String text) {
        return text == null || text.trim().isEmpty();
    }

    /** Shows the message in a dialog with an OK button. */
    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void setWebViewHtml(WebView webView, String html) {
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public static boolean areNotificationsEnabled(Context context) {
        return ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .areNotificationsEnabled();
    }

    /** Opens the system's notification settings of this app. */
    public static void gotoNotificationSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
    }

    /** This app's version code, or 0 when the package can't be read. */
    public static int getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** True when Google Play services, which FCM needs, is installed. */
    public static boolean checkPlayServices(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
