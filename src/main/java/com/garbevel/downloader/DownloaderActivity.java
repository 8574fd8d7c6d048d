/*
 * Shows the expansion-file download screen and starts the downloader service when files are
 * missing. onCreate builds the UI and asks DownloaderClientMarshaller to start
 * ExpansionFilesDownloaderService; if no download is required, it launches the package's launch
 * activity instead. While the activity is started, the client stub stays connected. Once the
 * service connects, it reports state changes and progress through onDownloadStateChanged and
 * onDownloadProgress, which update the views. Buttons send pause, resume and cellular-permission
 * requests through mRemoteService. A static foreground flag decides whether completion opens the
 * main activity or only finishes this one.
 */
package com.garbevel.downloader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Messenger;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

public class DownloaderActivity extends Activity implements IDownloaderClient {
    private static final String LOG_TAG = "LVLDownloader";
    /**
     * Created in initializeDownloadUI and null until then, which is why onStart and onStop check
     * it.
     */
    private IStub mDownloaderClientStub;
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    private ProgressBar mPB;
    /**
     * Set in onServiceConnected. The button listeners call it, so their clicks rely on the service
     * having connected.
     */
    private IDownloaderService mRemoteService;
    private View mDashboard;
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;
    private Button mCancelButton;
    /**
     * Tracks what the pause button currently offers: when true, the button shows the resume label
     * and a click asks the service to continue.
     */
    private boolean mStatePaused;
    /**
     * Holds the last state shown. It starts at 0, so the first setState with a non-zero state
     * always updates the text.
     */
    private int mState;

    /**
     * Skips the text update when the state is unchanged. The label is the library's string for
     * that state.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));
        }
    }

    /**
     * Records the paused state and swaps the label to match: paused shows the resume text, running
     * shows the pause text.
     */
    private void setButtonPausedState(boolean paused) {
        mStatePaused = paused;
        int stringResourceID = paused ? RR.string("ef_text_button_resume") : RR.string("ef_text_button_pause");
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Go through each of the Buttons on the UI and register a method to set
     * as the callback for each one.
     */
    private void initializeDownloadUI() {
        // Binds the stub to ExpansionFilesDownloaderService. onStart connects it, and
        // onServiceConnected hands its messenger to the service.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, ExpansionFilesDownloaderService.class);
        setContentView(RR.layout("ef_main"));

        mPB = (ProgressBar) findViewById(RR.id("ef_progressBar"));
        mStatusText = (TextView) findViewById(RR.id("ef_statusText"));
        mProgressFraction = (TextView) findViewById(RR.id("ef_progressAsFraction"));
        mProgressPercent = (TextView) findViewById(RR.id("ef_progressAsPercentage"));
        mAverageSpeed = (TextView) findViewById(RR.id("ef_progressAverageSpeed"));
        mTimeRemaining = (TextView) findViewById(RR.id("ef_progressTimeRemaining"));
        mDashboard = findViewById(RR.id("ef_downloaderDashboard"));
        mCellMessage = findViewById(RR.id("ef_approveCellular"));
        mPauseButton = (Button) findViewById(RR.id("ef_pauseButton"));
        mWiFiSettingsButton = (Button) findViewById(RR.id("ef_wifiSettingsButton"));

        mPauseButton.setText(RR.string("ef_text_button_pause"));
        mCancelButton = (Button) findViewById(RR.id("ef_cancelButton"));
        mCancelButton.setText(RR.string("ef_text_button_cancel"));

        TextView paused1 = (TextView) findViewById(RR.id("ef_textPausedParagraph1"));
        paused1.setText(RR.string("ef_text_paused_cellular"));

        TextView paused2 = (TextView) findViewById(RR.id("ef_textPausedParagraph2"));
        paused2.setText(RR.string("ef_text_paused_cellular_2"));

        Button reTry = (Button) findViewById(RR.id("ef_resumeOverCellular"));
        reTry.setText(RR.string("ef_text_button_resume_cellular"));

        // Finds the same view as mWiFiSettingsButton. Only its label is set here; its click is
        // wired below.
        Button wifiSetting = (Button) findViewById(RR.id("ef_wifiSettingsButton"));
        wifiSetting.setText(RR.string("ef_text_button_wifi_settings"));

        ImageView background = (ImageView) findViewById(RR.id("ef_bg_view"));
        background.setImageResource(RR.drawable("ef_background"));


        mPauseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Asks the service for the opposite of the current state, then flips the
                        // label at once instead of waiting for a state report;
                        // onDownloadStateChanged may later overwrite it.
                        if (mStatePaused) {
                            mRemoteService.requestContinueDownload();
                        } else {
                            mRemoteService.requestPauseDownload();
                        }
                        setButtonPausedState(!mStatePaused);
                    }
                });

        mWiFiSettingsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                    }
                }
        );

        Button resumeOnCell = (Button) findViewById(RR.id("ef_resumeOverCellular"));
        resumeOnCell.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Allows downloads over cellular, resumes, and hides the approval panel
                        // without waiting for the next state report.
                        mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                        mRemoteService.requestContinueDownload();
                        mCellMessage.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before initializeDownloadUI, whose view, string and drawable lookups all go through
        // RR.
        RR.SetContext(this);

        initializeDownloadUI();

        try {
            PackageManager pm = getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
            // The notification's PendingIntent reopens this activity with the launcher intent's
            // action and categories. NEW_TASK with CLEAR_TOP brings an existing instance forward
            // instead of stacking another one.
            Intent notifierIntent = new Intent(this, getClass());
            notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            notifierIntent.setAction(launchIntent.getAction());

            if (launchIntent.getCategories() != null) {
                for (String category : launchIntent.getCategories()) {
                    notifierIntent.addCategory(category);
                }
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Returns NO_DOWNLOAD_REQUIRED when the expansion files are already present. Any other
            // result means the service was started and this screen stays up.
            int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, ExpansionFilesDownloaderService.class);
            Log.i("ExpansionFiles", "startResult:" + startResult);
            if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                initializeDownloadUI();
            } else {
                startMainActivity();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
            e.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        // Connecting before super.onStart and disconnecting before super.onStop means state and
        // progress reach the views only while the activity is started.
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        // Gives the service this client's messenger so it can send state and progress updates
        // back.
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Failed states hide the dashboard. The two cellular-permission states hide it and show
        // the approval panel. Network-unavailable and Wi-Fi-disabled show a paused, indeterminate
        // bar, and the other paused states show a paused, determinate one.
        switch (newState) {
            case IDownloaderClient.STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_CONNECTING:
            case IDownloaderClient.STATE_FETCHING_URL:
                paused = false;
                indeterminate = true;
                break;
            case IDownloaderClient.STATE_DOWNLOADING:
                paused = false;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_FAILED_CANCELED:
            case IDownloaderClient.STATE_FAILED:
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_PAUSED_ROAMING:
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                paused = true;
                indeterminate = false;
                break;

            case IDownloaderClient.STATE_COMPLETED:
               // Completion returns before the visibility updates below. If the activity is in the
               // foreground, between onResume and onPause, the main activity is launched;
               // otherwise this screen only finishes.
               if(IsRunning()) {
                   startMainActivity();
                } else {
                   finish();
               }
                return;
            case IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE:
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED:
                paused = true;
                indeterminate = true;
                break;
            // Unknown states keep the dashboard and show a paused, indeterminate bar.
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        // Visibility is set only when it actually changes.
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        mAverageSpeed.setText(getString(RR.string("ef_kilobytes_per_second"),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(RR.string("ef_time_remaining"),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // ProgressBar takes int values, so byte counts are divided by 256. For example, a total of
        // 3,000,000,000 bytes would overflow int but becomes 11,718,750.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // Long division truncates: 52,428,800 of 104,857,600 bytes gives 50%, and 1 of 3 gives
        // 33%. The total must be non-zero, since dividing by zero throws ArithmeticException.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    /**
     * Static, so IsRunning can answer without an instance. It is true only between onResume and
     * onPause.
     */
    private static boolean mIsActive = false;


    @Override
    protected void onResume() {
        super.onResume();
        mIsActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mIsActive = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Opens whichever activity the package's launch intent names; this activity is not finished
     * here.
     */
    private void startMainActivity() {
        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        startActivity(mainIntent);
    }

    public static boolean IsRunning() {
        return mIsActive;
    }
}
