package com.google.android.gms.stats;

/**
 * Stand-in for play-services' stats WakeLock (no served package has it): only the accessor that
 * ReleaseWakeLockRunnable calls. It holds no lock, so there is nothing to release.
 */
public class WakeLock {
    static void access$2000(WakeLock wakeLock, int count) {
    }
}
