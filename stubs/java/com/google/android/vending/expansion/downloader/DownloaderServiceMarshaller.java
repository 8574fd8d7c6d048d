/*
 * Turns each IDownloaderService call into a Message with a fixed code, and on the service side a
 * main-looper handler turns it back into the same call. A send that fails is only logged, and a
 * message with an unknown code is dropped.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

/**
 * Stand-in for the Play expansion downloader library: carries a screen's requests to the download
 * service as Messenger messages, and turns them back into IDownloaderService calls there.
 */
public class DownloaderServiceMarshaller {
    private static final String TAG = "DownloaderServiceMarshaller";
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 4;

    static void send(Messenger target, int what, int arg1, Object obj) {
        Message message = Message.obtain(null, what, arg1, 0, obj);
        try {
            target.send(message);
        } catch (RemoteException e) {
            Log.e(TAG, "message " + what + " not delivered: " + e);
        }
    }

    public static IDownloaderService CreateProxy(final Messenger msg) {
        return new IDownloaderService() {
            @Override
            public void requestPauseDownload() {
                send(msg, MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(msg, MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(msg, MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(msg, MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }

    static Messenger CreateStub(final IDownloaderService itf) {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        itf.requestPauseDownload();
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        itf.requestContinueDownload();
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        itf.setDownloadFlags(message.arg1);
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        itf.onClientUpdated((Messenger) message.obj);
                        break;
                }
            }
        });
    }
}
