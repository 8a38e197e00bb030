/*
 * Registers as a notification listener service; both callbacks have empty bodies, so posted and
 * removed notifications cause no action here.
 */
package com.talderix.android.apps.authenticator.Common;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

public class DService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

}
