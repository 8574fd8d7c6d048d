package com.garbevel.downloader;

import com.google.android.vending.expansion.downloader.DownloaderService;

/**
 * The service that DownloaderActivity starts to fetch the expansion files; it hands the library
 * the app's licensing key.
 */
public class ExpansionFilesDownloaderService extends DownloaderService {
    @Override
    public String getPublicKey() {
        return ExpansionFilesSettings.BASE64_PUBLIC_KEY;
    }
}
