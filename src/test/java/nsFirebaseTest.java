/*
 * Robolectric tests that launch the Main activity and check two modules against it. nsFirebase
 * must make a push intent the activity's own intent while intents carrying local notification ids
 * leave it alone, must report no options resource, and must show a native alert. nsShared must
 * report the app's package and look up and start installed apps through the package manager.
 */
import static com.garbevel.GarbevelMainActivityTest.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import com.galbera.juicyfruit.Main;
import com.garbevel.nslocalnotifications.LocalNotifBcastReceiver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class nsFirebaseTest {
    @Test
    public void pushIntentsBecomeTheActivitysAndLocalNotificationOnesDoNot() {
        ActivityController<Main> c = launch();
        new nsFirebase().registerModule();
        Intent push = new Intent().putExtra("google.message_id", "m");
        c.newIntent(push);
        // assertSame checks that the activity now holds this very intent object, not just an
        // intent with equal extras.
        assertSame(push, c.get().getIntent());
        // Handling the push starts no service.
        assertNull(shadowOf(c.get()).getNextStartedService());
        // The keys come from the receiver's own constants, so this check keeps up if those names
        // change.
        for (String key : new String[] {LocalNotifBcastReceiver.NOTIFICATION_ID_KEY,
                LocalNotifBcastReceiver.NOTIFICATION_ID_HASH_KEY}) {
            c.newIntent(new Intent().putExtra(key, "a"));
            // Still the push intent: a local notification intent never replaces it.
            assertSame(push, c.get().getIntent());
        }
    }

    @Test
    public void optionsResourceIsAbsent() {
        launch();
        // The test build carries no options resource, so the check gives false.
        assertFalse(new nsFirebase().isOptionsResourcePresent());
    }

    @Test
    public void alertDialogShowsTheMessageUntilOk() {
        launch();
        new nsFirebase().nativeAlertDialog("hello");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        // The title is the fixed text "NSFIREBASE" whatever message is passed.
        assertEquals("NSFIREBASE", shadowOf(d).getTitle().toString());
        assertEquals("hello", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dismissal posted by the click run before the dialog is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void sharedGivesThePackageAndChecksAndRunsApps() {
        Main main = launch().get();
        nsShared s = new nsShared();
        // The bundle ID is the package name of the app that runs Main.
        assertEquals("com.galbera.juicyfruit", s.GetBundleID());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other";
        shadowOf(main.getPackageManager()).installPackage(other);
        assertTrue(s.CheckIntalled("com.other"));
        assertFalse(s.CheckIntalled("com.missing"));
        s.RunApp("com.other");
        // "com.other" was installed with no activity in it, so RunApp starts nothing for it.
        assertNull(shadowOf(main).getNextStartedActivity());
        s.RunApp(main.getPackageName());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Main.class.getName(), started.getComponent().getClassName());
        // Masking keeps the check true when other flags are set as well.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
