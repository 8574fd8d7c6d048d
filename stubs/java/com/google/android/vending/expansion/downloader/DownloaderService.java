package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.google.android.vending.licensing.LicenseChecker;

/**
 * Stand-in for the Play expansion downloader library's download service. Before any download it
 * asks the licence server, whose answer names the files to fetch; here that server is a stand-in
 * that always refuses, so the service ends in STATE_FAILED_UNLICENSED. It tells its client every
 * state it reaches, takes pause, continue and flags from it, and records the state of this version
 * of the package.
 */
public abstract class DownloaderService extends Service implements IDownloaderService {
    private static final String TAG = "DownloaderService";
    private static final String PREFERENCES = "DownloaderService";

    private final Messenger mServiceMessenger = DownloaderServiceMarshaller.CreateStub(this);
    private IDownloaderClient mClient;
    private int mState = IDownloaderClient.STATE_IDLE;
    private int mFlags;

    public abstract String getPublicKey();

    static int getDownloadState(Context context, int versionCode) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        return preferences.getInt("version", -1) == versionCode ? preferences.getInt("state", 0) : 0;
    }

    private void setState(int newState) {
        mState = newState;
        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putInt("version", versionCode).putInt("state", newState).apply();
        } catch (NameNotFoundException e) {
            Log.e(TAG, "own package not found: " + e);
        }
        if (mClient != null) {
            mClient.onDownloadStateChanged(newState);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        requestContinueDownload();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public void requestPauseDownload() {
        setState(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
    }

    @Override
    public void requestContinueDownload() {
        setState(IDownloaderClient.STATE_FETCHING_URL);
        if (!new LicenseChecker(this, getPublicKey()).checkAccess()) {
            setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        }
    }

    /**
     * FLAGS_DOWNLOAD_OVER_CELLULAR lets a download use mobile data.
     */
    @Override
    public void setDownloadFlags(int flags) {
        mFlags = flags;
        Log.d(TAG, "download flags " + mFlags);
    }

    @Override
    public void onClientUpdated(Messenger clientMessenger) {
        mClient = DownloaderClientMarshaller.CreateProxy(clientMessenger);
        mClient.onDownloadStateChanged(mState);
    }
}
