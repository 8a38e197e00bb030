/*
 * Holds a notification's title, message text, level, remark and Accode as public mutable fields,
 * and implements Android's Parcelable interface.
 */
package com.talderix.android.apps.authenticator.Common;

import android.os.Parcel;
import android.os.Parcelable;

public class NotificationMessage implements Parcelable {
    public String Title;
    public String Message;
    /**
     * A boxed Integer, so the level may be null as well as any int value.
     */
    public Integer MsgLevel;
    public String Remark;
    public String Accode;

    public NotificationMessage(String title, String message, Integer msgLevel, String remark, String accode) {
        Title = title;
        Message = message;
        MsgLevel = msgLevel;
        Remark = remark;
        Accode = accode;
    }

    /**
     * Leaves Title, Remark and Accode null, so readers of those fields must handle null.
     */
    public NotificationMessage(String message, Integer msgLevel) {
        this(null, message, msgLevel, null, null);
    }

    @Override
    public int describeContents() {
        // Zero: the contents include no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
