/*
 * On a broadcast, takes a ready Notification from the intent's extras and posts it through
 * NotificationManager under an int id carried in the same intent; an intent without a notification
 * is logged and ignored.
 */
package com.garbevel.nslocalnotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Posts the notification that nsLocalNotifications built when its alarm fires, under the hash of
 * the notification's id.
 */
public class LocalNotifBcastReceiver extends BroadcastReceiver {
    private static final String TAG = "LocalNotifBcastReceiver";
    public static final String NOTIFICATION_ID_KEY = "NSLocalNotificationId";
    public static final String NOTIFICATION_ID_HASH_KEY = "NSLocalNotificationIdHash";
    private static final String NOTIFICATION_KEY = "NSLocalNotification";

    @Override
    public void onReceive(Context context, Intent intent) {
        Notification notification = intent.getParcelableExtra(NOTIFICATION_KEY);
        if (notification == null) {
            Log.e(TAG, "No notification in the intent");
            return;
        }
        Log.v(TAG, "Posting " + intent.getStringExtra(NOTIFICATION_ID_KEY));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under the same hash again replaces the shown notification instead of adding a
        // second one; a missing hash extra falls back to id 0.
        notificationManager.notify(intent.getIntExtra(NOTIFICATION_ID_HASH_KEY, 0), notification);
    }
}
