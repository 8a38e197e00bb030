package com.talderix.android.apps.authenticator;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationMessage implements Parcelable {
    public String Message;

    @Override
    public int describeContents() {
        // Zero: the contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
