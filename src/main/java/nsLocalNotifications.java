/*
 * Schedules local notifications through AlarmManager and tells native code when the app is opened
 * from one. schedule builds the Notification up front and sets an alarm whose broadcast carries it
 * to LocalNotifBcastReceiver; the notification's tap intent relaunches the app with the id, its
 * hash and optional data as extras. Both pending intents use the id's hashCode as request code,
 * which lets unschedule cancel by id alone. Each scheduled id is added to a string set in
 * SharedPreferences so unscheduleAll can cancel them all. init replays the activity's starting
 * intent through onNewIntent, which hands the id and data to OnLaunchedWithNotificationCallback.
 */
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.garbevel.GarbevelMainActivity;
import com.garbevel.nslocalnotifications.LocalNotifBcastReceiver;

import java.util.HashSet;
import java.util.Set;

public class nsLocalNotifications {
    private static final String TAG = "nsLocalNotifications";
    private static final String PREFERENCES_NAME = "nsLocalNotificationsPreferences";
    private static final String NOTIFICATIONS_SET_KEY = "nsLocalNotificationsNotifsSet";

    public void init() {
        Log.v(TAG, "init");
        Activity activity = LoaderAPI.getActivity();
        if (activity.getIntent() != null) {
            Log.v(TAG, "initial intent found");
            onNewIntent(activity.getIntent());
        }
        GarbevelMainActivity.Modules_Register(getClass().getName());
    };

    public void schedule(String id, String title, byte[] contentBytes, String data, int delay_in_seconds) {
        // Decodes with the platform default charset, which on Android is UTF-8.
        String contentText = new String(contentBytes);

        Activity activity = LoaderAPI.getActivity();
        NotificationCompat.Builder builder = prepareBuilder(activity, title, contentText);
        // The same id always gives the same hash, so scheduling an id again replaces its pending
        // intents through FLAG_UPDATE_CURRENT; two ids with equal hashCode values share them as
        // well.
        int idHash = id.hashCode();
        // The cast makes the multiply run in long: 3,000,000 seconds gives 3,000,000,000 ms, above
        // the int maximum of 2,147,483,647.
        long deliveryTimeUnixMs = System.currentTimeMillis() + ((long)delay_in_seconds * 1000);

        PackageManager packageManager = activity.getPackageManager();
        // Needs the app to have a launcher activity; otherwise this returns null and the putExtra
        // below throws.
        Intent intent = packageManager.getLaunchIntentForPackage(activity.getPackageName());
        intent.putExtra("NSLocalNotificationId", id);
        intent.putExtra("NSLocalNotificationIdHash", idHash);
        if (data != null) {
            intent.putExtra("NSLocalNotificationData", data);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, idHash, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);

        // show the scheduled time rather than the time of delivery
        builder.setWhen(deliveryTimeUnixMs);

        Notification notification = builder.build();

        intent = new Intent(activity, LocalNotifBcastReceiver.class);
        intent.putExtra("NSLocalNotification", notification);
        intent.putExtra("NSLocalNotificationId", id);
        intent.putExtra("NSLocalNotificationIdHash", idHash);
        if (data != null) {
            intent.putExtra("NSLocalNotificationData", data);
        }

        // Pending intents are matched by request code and intent identity, not by extras, so
        // unschedule can rebuild an equal one without them.
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(activity, idHash, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);

        try {
            // From API 19 set() may be deferred and batched, so setExact is used there to fire at
            // the requested time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, deliveryTimeUnixMs, pendingNotificationIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, deliveryTimeUnixMs, pendingNotificationIntent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to call AlarmManager.set or AlarmManager.setExact");
        }

        // Reached even when the alarm call failed, so the id is recorded regardless.
        saveNotificationId(id);
    };
    public void unschedule(String id) {
        Activity activity = LoaderAPI.getActivity();
        int idHash = id.hashCode();
        Intent intent = new Intent(activity, LocalNotifBcastReceiver.class);
        // Same request code and target as in schedule, so this matches the scheduled broadcast; an
        // id never scheduled cancels nothing.
        PendingIntent pendingNotificationIntent = PendingIntent.getBroadcast(activity, idHash, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingNotificationIntent);
    };
    public void unscheduleAll(){
        Set<String> savedIds = getSavedNotificationIds();
        for (String id : savedIds) {
            unschedule(id);
        }
        // The stored set is only read in the loop; this then replaces it with a fresh empty set.
        clearSavedNotificationIds();
    };
    public void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent");
        // Intents lacking either extra, such as an ordinary launch, are ignored; title and body
        // are not in the intent, so the callback receives null for both.
        if (!(intent.hasExtra("NSLocalNotificationId") && intent.hasExtra("NSLocalNotificationIdHash"))) {
            Log.e(TAG, "Unexpected intent extras");
            return;
        }

        String id = intent.getStringExtra("NSLocalNotificationId");
        String data = (intent.hasExtra("NSLocalNotificationData"))? intent.getStringExtra("NSLocalNotificationData"): null;

        // Any exception from the native callback is logged and not passed on.
        try {
            OnLaunchedWithNotificationCallback(id, null, null, data);
        } catch (Exception e) {
            Log.e(TAG, "Failed to call OnLaunchedWithNotificationCallback");
        }
    };

    public native void OnLaunchedWithNotificationCallback(String id, String title, String body, String data);

    private void saveNotificationId(String id) {
        Activity activity = LoaderAPI.getActivity();
        SharedPreferences sharedPref = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // the set returned by getStringSet must not be modified, so work on a copy
        Set<String> notifications = new HashSet<String>(sharedPref.getStringSet(NOTIFICATIONS_SET_KEY, new HashSet<String>()));
        notifications.add(id);
        editor.putStringSet(NOTIFICATIONS_SET_KEY, notifications);
        // commit writes synchronously; adding an id already in the set leaves it unchanged.
        editor.commit();
    }

    private Set<String> getSavedNotificationIds() {
        Activity activity = LoaderAPI.getActivity();
        SharedPreferences sharedPref = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns the stored set itself, so callers must only read it; with nothing saved the
        // result is a new empty set.
        Set<String> storedValue = sharedPref.getStringSet(NOTIFICATIONS_SET_KEY, null);
        if (storedValue == null) {
            return new HashSet<String>();
        }
        return storedValue;
    }

    private void clearSavedNotificationIds() {
        Activity activity = LoaderAPI.getActivity();
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.putStringSet(NOTIFICATIONS_SET_KEY, new HashSet<String>());
        editor.commit();
    }

    private static NotificationCompat.Builder prepareBuilder(Context context, String title, String body) {
        String packName = context.getPackageName();
        PackageManager pm = context.getPackageManager();

        ApplicationInfo appInfo = null;
        // 0 when there is no drawable named ic_stat_notification, and then no small icon is set.
        int res_id_s_icon = context.getResources().getIdentifier("ic_stat_notification", "drawable", packName);

        try {
            appInfo = pm.getApplicationInfo(packName, 0);
        } catch (Exception e) {

        }

        // The large icon is the application's own icon; it stays 0 when the application info could
        // not be read.
        int res_id_l_icon = 0;
        if (appInfo != null) {

            try {
                res_id_l_icon = appInfo.icon;
            } catch (Exception e) {

            }

        }

        if (res_id_s_icon == 0)
            Log.e(TAG, "Failed to get small icon resource id");

        if (res_id_l_icon == 0)
            Log.e(TAG, "Failed to get large icon resource id");

        // Auto-cancel removes the notification on tap, and DEFAULT_ALL turns on default sound,
        // vibration and lights.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL);
        if (res_id_s_icon != 0)
            builder.setSmallIcon(res_id_s_icon);
        if (res_id_l_icon != 0)
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), res_id_l_icon));
        if (title != null)
            builder.setContentTitle(title);
        if (body != null)
            builder.setContentText(body);
        return builder;
    }
}
