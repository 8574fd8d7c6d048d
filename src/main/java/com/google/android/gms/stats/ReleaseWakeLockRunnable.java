/*
 * A Runnable holding one WakeLock; run passes it with 0 to WakeLock.access$2000.
 */
package com.google.android.gms.stats;

final class ReleaseWakeLockRunnable implements Runnable {
    private final WakeLock wakeLock;

    ReleaseWakeLockRunnable(WakeLock wakeLock) {
        this.wakeLock = wakeLock;
    }

    public final void run() {
        WakeLock.access$2000(this.wakeLock, 0);
    }
}
