/*
 * Stand-in for JPush's JPushInterface (JPush's client and server can't be had here): this device's
 * registration id, made once at random as JPush's server would give it and kept in preferences of
 * its own, the same on every later call and start; and the tags set on it.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
    private static final String PREFS = "jpush_standin";
    private static final String TAG = "JPushInterface";

    public static String getRegistrationID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString("registration_id", "");
        if (id.isEmpty()) {
            id = String.format("%016x", new SecureRandom().nextLong());
            prefs.edit().putString("registration_id", id).commit();
        }
        return id;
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
