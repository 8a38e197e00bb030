/*
 * Stand-in for Firebase's FirebaseInstanceId (FCM's server can't be had here): holds the current
 * instance-id token, which FirebaseInstanceIdService sets from the Intent that refreshes it.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private volatile String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }

    void setToken(String token) {
        this.token = token;
    }
}
