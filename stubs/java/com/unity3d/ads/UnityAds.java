package com.unity3d.ads;

import android.app.Activity;

/**
 * Stand-in for Unity Ads (served by no registry here, and its ad service is not reachable). It
 * serves one local ad: initialize with a game id makes its placement ready, show plays it through
 * to the end, and every event goes to the listener, if one is set.
 */
public class UnityAds {
    public enum FinishState { ERROR, SKIPPED, COMPLETED }

    public enum UnityAdsError { NOT_INITIALIZED, INITIALIZE_FAILED, INVALID_ARGUMENT, SHOW_ERROR }

    static final String PLACEMENT = "rewardedVideo";

    private static IUnityAdsListener listener;
    private static boolean ready;

    public static void initialize(Activity activity, String gameId, IUnityAdsListener newListener) {
        listener = newListener;
        ready = activity != null && gameId != null && !gameId.isEmpty();
        if (listener == null) {
            return;
        }
        if (ready) {
            listener.onUnityAdsReady(PLACEMENT);
        } else {
            listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "no activity or game id");
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        if (listener == null) {
            return;
        }
        if (!ready) {
            listener.onUnityAdsError(UnityAdsError.NOT_INITIALIZED, "no ad is ready");
            return;
        }
        listener.onUnityAdsStart(PLACEMENT);
        listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
    }

    public static void setListener(IUnityAdsListener newListener) {
        listener = newListener;
    }
}
