/*
 * Tests expansion-file handling in two parts. ExpansionFiles is checked for the OBB paths it
 * builds and for delivery, which depends on each declared file existing with its declared size.
 * The download screen opened by its start call runs against a real downloader service that the
 * test builds and binds by hand, and is then fed state and progress callbacks. Without a license
 * answer the service settles in the unlicensed failure state, which serves as the resting status.
 */
import static com.garbevel.GarbevelMainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galbera.juicyfruit.Main;
import com.galbera.juicyfruit.R;
import com.garbevel.downloader.DownloaderActivity;
import com.garbevel.downloader.ExpansionFilesDownloaderService;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFilesTest {
    /**
     * Writes size zero bytes after creating the parent folders, so the file's length equals size.
     */
    static void write(String path, int size) throws Exception {
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[size]);
        out.close();
    }

    @Test
    public void deliveredWhenEachDeclaredFileIsThereWithItsSize() throws Exception {
        Main main = launch().get();
        ExpansionFiles files = new ExpansionFiles();
        // Arguments are main flag, version and size: main is version 3 of 5 bytes and patch is
        // version 4 of 3 bytes, named as kind, version, package name and .obb.
        files.ExpansionFilesAddFile(true, 3, 5);
        files.ExpansionFilesAddFile(false, 4, 3);
        // Before the workaround, paths point into Android/obb under shared external storage.
        String shared = new File(android.os.Environment.getExternalStorageDirectory(), "Android/obb/com.galbera.juicyfruit").getPath();
        assertEquals(shared + "/main.3.com.galbera.juicyfruit.obb", files.ExpansionFilesMainPath());
        ShadowEnvironment.addExternalDir("sdcard"); // a device with external storage, which has an OBB folder
        // Once external storage exists, the workaround moves both paths to the activity's own OBB
        // directory.
        files.EnableObbWorkaround();
        String obb = main.getObbDir().getPath();
        assertEquals(obb + "/main.3.com.galbera.juicyfruit.obb", files.ExpansionFilesMainPath());
        assertEquals(obb + "/patch.4.com.galbera.juicyfruit.obb", files.ExpansionFilesPatchPath());
        assertFalse(files.ExpansionFilesDelivered());
        write(files.ExpansionFilesMainPath(), 5);
        write(files.ExpansionFilesPatchPath(), 2);
        // Main matches, but a 2-byte patch against the declared 3 keeps delivery false; at 3 bytes
        // it turns true.
        assertFalse(files.ExpansionFilesDelivered());
        write(files.ExpansionFilesPatchPath(), 3);
        assertTrue(files.ExpansionFilesDelivered());
    }

    /** Opens the download screen as the native code does, with the download service it starts bound to it. */
    static ActivityController<DownloaderActivity> openScreen() {
        Main main = launch().get();
        new ExpansionFiles().ExpansionFilesStartDownload();
        // Starting the download asks the main activity to open DownloaderActivity for a result,
        // and that intent builds the screen.
        Intent screen = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(DownloaderActivity.class.getName(), screen.getComponent().getClassName());
        ActivityController<DownloaderActivity> controller = Robolectric.buildActivity(DownloaderActivity.class, screen).create();
        Application app = RuntimeEnvironment.getApplication();
        // Creating the screen starts the service, which Robolectric only records, so the test
        // builds it and registers its binder for the bind the screen makes.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ExpansionFilesDownloaderService.class.getName(), started.getComponent().getClassName());
        ExpansionFilesDownloaderService service = Robolectric.buildService(ExpansionFilesDownloaderService.class, started).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(started.getComponent(), service.onBind(started));
        // The start command is run by hand before the screen starts and resumes; idling the main
        // looper then delivers the messages queued between them.
        service.onStartCommand(started, 0, 1);
        controller.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static String text(DownloaderActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String stateText(DownloaderActivity screen, int state) {
        // Expected status text is taken from the library's state-to-string mapping, so the tests
        // follow its wording.
        return screen.getString(Helpers.getDownloaderStringResourceIDFromState(state));
    }

    @Test
    public void downloadScreenStartsTheServiceAndShowsItUnlicensed() {
        ActivityController<DownloaderActivity> controller = openScreen();
        DownloaderActivity screen = controller.get();
        assertEquals(stateText(screen, IDownloaderClient.STATE_FAILED_UNLICENSED), text(screen, R.id.ef_statusText));
        // In the unlicensed state the progress dashboard stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.ef_downloaderDashboard).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void screenFollowsProgressStatesAndControls() {
        ActivityController<DownloaderActivity> controller = openScreen();
        DownloaderActivity screen = controller.get();
        screen.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ef_downloaderDashboard).getVisibility());
        // Total 4 MiB, done 1 MiB, 90000 ms left and 2.048 bytes per ms. The speed formats as
        // 2.048 times 1000 over 1024, which is 2.00 KB/s, with 1:30 left at 25%.
        screen.onDownloadProgress(new DownloadProgressInfo(4 << 20, 1 << 20, 90000, 2.048f));
        assertEquals("2.00 KB/s", text(screen, R.id.ef_progressAverageSpeed));
        assertEquals("Time remaining: 1:30", text(screen, R.id.ef_progressTimeRemaining));
        assertEquals("1.00MB / 4.00MB", text(screen, R.id.ef_progressAsFraction));
        assertEquals("25%", text(screen, R.id.ef_progressAsPercentage));
        ProgressBar bar = (ProgressBar) screen.findViewById(R.id.ef_progressBar);
        // The bar holds byte counts shifted right by 8: 1 MiB becomes 1 << 12 and 4 MiB becomes 1
        // << 14.
        assertEquals(1 << 12, bar.getProgress());
        assertEquals(1 << 14, bar.getMax());

        TextView pause = (TextView) screen.findViewById(R.id.ef_pauseButton);
        assertEquals("Pause", pause.getText().toString());
        // The label flips to Resume at once, while the paused-by-request status appears only after
        // the looper delivers the service's report.
        pause.performClick();
        assertEquals("Resume", pause.getText().toString());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stateText(screen, IDownloaderClient.STATE_PAUSED_BY_REQUEST), text(screen, R.id.ef_statusText));
        // Resuming lets the service run again, and without a license it returns to unlicensed.
        pause.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stateText(screen, IDownloaderClient.STATE_FAILED_UNLICENSED), text(screen, R.id.ef_statusText));

        screen.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        View cellular = screen.findViewById(R.id.ef_approveCellular);
        assertEquals(View.VISIBLE, cellular.getVisibility());
        screen.findViewById(R.id.ef_wifiSettingsButton).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        // Approving cellular hides the panel and resumes the service, which again ends unlicensed.
        screen.findViewById(R.id.ef_resumeOverCellular).performClick();
        assertEquals(View.GONE, cellular.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stateText(screen, IDownloaderClient.STATE_FAILED_UNLICENSED), text(screen, R.id.ef_statusText));

        screen.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        // A completed download opens the main activity.
        assertEquals(new ComponentName(screen, Main.class), shadowOf(screen).getNextStartedActivity().getComponent());
        controller.pause().stop().destroy();
    }
}
