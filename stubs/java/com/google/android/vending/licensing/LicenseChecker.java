package com.google.android.vending.licensing;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Play licensing library's checker and its licence server, which cannot be had
 * here: the server always refuses, whatever the key.
 */
public class LicenseChecker {
    private static final String TAG = "LicenseChecker";
    private final String mPackageName;

    public LicenseChecker(Context context, String encodedPublicKey) {
        mPackageName = context.getPackageName();
    }

    public boolean checkAccess() {
        Log.w(TAG, mPackageName + " is not licensed");
        return false;
    }
}
