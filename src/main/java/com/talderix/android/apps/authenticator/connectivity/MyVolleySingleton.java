/*
 * Keeps a single Volley RequestQueue for the process, created on the first getInstance call and
 * reused by every later caller.
 */
package com.talderix.android.apps.authenticator.connectivity;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley request queue of the app, for the device web API at {@link #webServiceURL}.
 */
public class MyVolleySingleton {
    public static String webServiceURL = "https://twofa.service.example/";

    private static MyVolleySingleton sInstance;
    private final RequestQueue mRequestQueue;

    private MyVolleySingleton(Context context) {
        // The application Context keeps the queue from holding on to an Activity.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    /**
     * Synchronized so two first callers can't make two queues; the Context passed on later calls
     * is ignored.
     */
    public static synchronized MyVolleySingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MyVolleySingleton(context);
        }
        return sInstance;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }
}
