/*
 * Process-wide mutable state held only in static fields: notification registration details, the
 * bound account list, and the list of received push messages that MyJPushReceiver appends to.
 * Nothing here is persisted, so every value returns to its initializer when the process restarts.
 * AccInfo is a plain per-account record.
 */
package com.talderix.android.apps.authenticator.Common;

import java.util.ArrayList;

public class Settings {

    public static class UserInfo {
        public static class Notification {
            public static String Type = "";
            public static String DeviceID = "";
            public static String JPushDeviceID = "";
            public static int BindCheck = 0;
            public static String BindAccount = "";
            public static String FunctionSetting = "";
            public static String Language = "";
            public static String CheckBinding = "T";
            public static ArrayList<AccInfo> AccList = new ArrayList<AccInfo>();
        }

        /**
         * Not synchronized; MyJPushReceiver appends to it from onReceive.
         */
        public static ArrayList<NotificationMessage> NotificationMessageList = new ArrayList<NotificationMessage>();
    }

    public static class AccInfo {
        public String ChannelType, ManualSetupCode;

        /**
         * A new AccInfo starts with language ZH and function setting "NC"; ChannelType,
         * ManualSetupCode and BindedAccode start null.
         */
        public String BindedAccode, Language = Constant.Language.ZH, FunctionSetting = "NC";
    }
}
