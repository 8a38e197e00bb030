/*
 * Stand-in for JPush's JPushInterface (JPush's client and server can't be had here): the
 * registration id that JPush's server gave this device, kept in preferences of its own ("" while
 * none was given, as here, where the server can't be reached), and the tags set on it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";
    private static final String TAG = "JPushInterface";

    public static String getRegistrationID(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("registration_id", "");
    }

    public static void setTags(Context context, int sequence, Set<String> tags) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putStringSet("tags", new HashSet<String>(tags)).apply();
        Log.d(TAG, "setTags " + sequence + ": " + tags);
    }

    public static void getAllTags(Context context, int sequence) {
        Log.d(TAG, "getAllTags " + sequence + ": " + context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getStringSet("tags", new HashSet<String>()));
    }
}
