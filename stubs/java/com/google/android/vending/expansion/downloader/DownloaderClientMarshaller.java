/*
 * Starts the download service unless the state saved for this package version is completed. It
 * also relays state codes and progress (in a Bundle) between the service and a screen as Messenger
 * messages, handled on the main looper.
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/**
 * Stand-in for the Play expansion downloader library: starts the download service when a download
 * is needed, binds a screen to it, and carries the service's states and progress to the screen as
 * Messenger messages.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;
    private static final String EXTRA_PENDING_INTENT = "EPI";

    private static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    private static final int MSG_ONDOWNLOADPROGRESS = 11;

    /**
     * Needed until a download of this version of the package has completed.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
            Class<?> serviceClass) throws NameNotFoundException {
        // Only NO_DOWNLOAD_REQUIRED or DOWNLOAD_REQUIRED come back in this stub; the library also
        // has LVL_CHECK_REQUIRED, which is never returned here.
        int versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        if (DownloaderService.getDownloadState(context, versionCode) == IDownloaderClient.STATE_COMPLETED) {
            return NO_DOWNLOAD_REQUIRED;
        }
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return DOWNLOAD_REQUIRED;
    }

    static IDownloaderClient CreateProxy(final Messenger msg) {
        return new IDownloaderClient() {
            @Override
            public void onServiceConnected(Messenger m) {
            }

            @Override
            public void onDownloadStateChanged(int newState) {
                DownloaderServiceMarshaller.send(msg, MSG_ONDOWNLOADSTATE_CHANGED, newState, null);
            }

            @Override
            public void onDownloadProgress(DownloadProgressInfo progress) {
                Bundle b = new Bundle();
                b.putLong("total", progress.mOverallTotal);
                b.putLong("progress", progress.mOverallProgress);
                b.putLong("remaining", progress.mTimeRemaining);
                b.putFloat("speed", progress.mCurrentSpeed);
                DownloaderServiceMarshaller.send(msg, MSG_ONDOWNLOADPROGRESS, 0, b);
            }
        };
    }

    public static IStub CreateStub(final IDownloaderClient itf, final Class<?> downloaderService) {
        return new IStub() {
            private boolean mBound;
            private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                        itf.onDownloadStateChanged(message.arg1);
                    } else if (message.what == MSG_ONDOWNLOADPROGRESS) {
                        Bundle b = (Bundle) message.obj;
                        itf.onDownloadProgress(new DownloadProgressInfo(b.getLong("total"), b.getLong("progress"),
                                b.getLong("remaining"), b.getFloat("speed")));
                    }
                }
            });
            private final ServiceConnection mConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    // a service that gives no binder is never connected
                    if (service != null) {
                        itf.onServiceConnected(new Messenger(service));
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            @Override
            public Messenger getMessenger() {
                return mMessenger;
            }

            @Override
            public void connect(Context c) {
                mBound = c.bindService(new Intent(c, downloaderService), mConnection, Context.BIND_AUTO_CREATE);
            }

            @Override
            public void disconnect(Context c) {
                if (mBound) {
                    c.unbindService(mConnection);
                    mBound = false;
                }
            }
        };
    }
}
