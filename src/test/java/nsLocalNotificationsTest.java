/*
 * Robolectric tests of local notifications built on AlarmManager. Scheduling arms one exact
 * RTC_WAKEUP alarm per id, whose broadcast intent carries the finished Notification. It also adds
 * the id to a string set in shared preferences. The broadcast receiver posts that notification,
 * and a tap on it reopens Main with the id and data. Starting or reopening Main with those extras
 * calls OnLaunchedWithNotificationCallback once init has run.
 */
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import com.galbera.juicyfruit.Main;
import com.garbevel.GarbevelMainActivityTest;
import com.garbevel.nslocalnotifications.LocalNotifBcastReceiver;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class nsLocalNotificationsTest {
    /**
     * Static, so every Native instance adds to one list; the test that reads it clears it first.
     */
    static final List<String> calls = new ArrayList<String>();

    public static class Native extends nsLocalNotifications {
        @Override
        public void OnLaunchedWithNotificationCallback(String id, String title, String body, String data) {
            // Each call is kept as the four arguments joined together, so a null argument shows as
            // the text "null".
            calls.add(id + title + body + data);
        }

        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
        }
    }

    static ActivityController<Main> launch(String id) {
        Intent launch = GarbevelMainActivityTest.launchIntent();
        if (id != null) {
            // The hash is fixed at 1 here, not the id's hashCode; the callback still fires for
            // "a".
            launch.putExtra("NSLocalNotificationId", id).putExtra("NSLocalNotificationIdHash", 1)
                    .putExtra("NSLocalNotificationData", "d");
        }
        return Robolectric.buildActivity(Main.class, launch).setup();
    }

    static Set<String> saved(Context c) {
        // Gives null until a schedule call has written the set.
        return c.getSharedPreferences("nsLocalNotificationsPreferences", 0)
                .getStringSet("nsLocalNotificationsNotifsSet", null);
    }

    @Test
    public void scheduledAlarmsCarryTheirNotificationsUntilUnscheduled() {
        Main main = launch(null).get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        Native n = new Native();
        // The times taken before and after scheduling bound every trigger time checked below.
        long before = System.currentTimeMillis();
        // The last argument is a delay in seconds: 60 gives an alarm 60000 ms from now.
        n.schedule("a", "A", "text a".getBytes(), "d", 60);
        n.schedule("b", "B", "text b".getBytes(), null, 120);
        long after = System.currentTimeMillis();
        assertEquals(2, alarms.getScheduledAlarms().size());
        Intent[] fired = new Intent[2];
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(0, alarm.getWindowLengthMs());
            assertTrue(shadowOf(alarm.operation).isBroadcastIntent());
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(LocalNotifBcastReceiver.class.getName(), intent.getComponent().getClassName());
            String id = intent.getStringExtra("NSLocalNotificationId");
            // Alarms may come in any order, so the id picks the slot. For example, "b" gives i = 1
            // and an expected delay of 120000 ms, which matches the 120 seconds it was scheduled
            // with.
            int i = id.equals("a") ? 0 : 1;
            long delay = 60000 * (i + 1);
            assertTrue(alarm.triggerAtTime >= before + delay && alarm.triggerAtTime <= after + delay);
            // The id's hashCode is carried along and later becomes the posted notification's id.
            assertEquals(id.hashCode(), intent.getIntExtra("NSLocalNotificationIdHash", 0));
            // Null data is left out of the intent, so "b" reads back null.
            assertEquals(i == 0 ? "d" : null, intent.getStringExtra("NSLocalNotificationData"));
            Notification notification = intent.getParcelableExtra("NSLocalNotification");
            // The notification's time is the alarm's trigger time.
            assertEquals(alarm.triggerAtTime, notification.when);
            // The titles passed were "A" and "B", the upper-case ids.
            assertEquals(id.toUpperCase(), notification.extras.getString(Notification.EXTRA_TITLE));
            // The body passed as bytes comes back as text.
            assertEquals("text " + id, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            fired[i] = intent;
        }
        assertEquals(new HashSet<String>(Arrays.asList("a", "b")), saved(main));

        // Calling the receiver with the saved intent stands in for the alarm going off.
        new LocalNotifBcastReceiver().onReceive(main, fired[0]);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by "a".hashCode(), the id the receiver posts under.
        Notification posted = shadowOf(nm).getNotification("a".hashCode());
        // The receiver posts the Notification taken from the intent's extras.
        assertSame(fired[0].getParcelableExtra("NSLocalNotification"), posted);
        // Only "a" was fired, so just one notification is up.
        assertEquals(1, shadowOf(nm).size());
        assertTrue(shadowOf(posted.contentIntent).isActivityIntent());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(Main.class.getName(), open.getComponent().getClassName());
        assertEquals("a", open.getStringExtra("NSLocalNotificationId"));
        assertEquals("d", open.getStringExtra("NSLocalNotificationData"));

        // Unscheduling "a" cancels its alarm alone; the one left still carries b's intent.
        n.unschedule("a");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertSame(fired[1], shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent());
        n.unscheduleAll();
        assertNull(alarms.getNextScheduledAlarm());
        // unscheduleAll leaves an empty set, not a missing one.
        assertTrue(saved(main).isEmpty());
    }

    @Test
    public void openedWithNotificationExtrasCallsBack() {
        calls.clear();
        ActivityController<Main> c = launch("a");
        // init runs after launch and still reports the launch intent's extras: "anullnulld" is id
        // "a", a null title and body, and data "d".
        new Native().init();
        // Id and hash together give "bnullnullnull": no data extra means null data.
        c.newIntent(new Intent().putExtra("NSLocalNotificationId", "b").putExtra("NSLocalNotificationIdHash", 2));
        // An id without the hash extra gives no callback, and neither does the empty intent below.
        c.newIntent(new Intent().putExtra("NSLocalNotificationId", "c"));
        c.newIntent(new Intent());
        assertEquals(Arrays.asList("anullnulld", "bnullnullnull"), calls);
    }
}
