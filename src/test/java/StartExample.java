import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the game as Android does, from the package's launch intent, with
 * Robolectric as the host, then plays the native side for a few calls and prints what they return.
 * Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /** The native side of the local notifications extension. */
    public static class NativeLocalNotifications extends nsLocalNotifications {
        @Override
        public void OnLaunchedWithNotificationCallback(String id, String title, String body, String data) {
            System.out.println("OnLaunchedWithNotificationCallback(" + id + ", " + data + ")");
        }

        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
        }
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("started " + activity.getClass().getName());

        System.out.println("nsShared.GetBundleID() = " + new nsShared().GetBundleID());
        new NativeLocalNotifications().init();
        System.out.println("nsLocalNotifications.init() registered its module");

        ExpansionFiles expansionFiles = new ExpansionFiles();
        expansionFiles.ExpansionFilesAddFile(true, 1, 1024);
        System.out.println("ExpansionFiles.ExpansionFilesDelivered() = " + expansionFiles.ExpansionFilesDelivered());
        System.out.println("ExpansionFiles.ExpansionFilesMainPath() = " + expansionFiles.ExpansionFilesMainPath());
    }
}
