/*
 * Starts Unity Ads and forwards its listener events to native code through nsUnityCallbackFn,
 * using the integer codes declared below. Show plays an ad only when the SDK reports one ready.
 * Terminate detaches the listener, so later events no longer reach native code.
 */
import android.util.Log;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

class nsUnityAds {
    private static final String TAG = "nsUnityAds";

    /**
     * Number of event codes, which run from 0 to 4.
     */
    public static final int NSUNITYADS_CALLBACK_MAX    = 5;
    public static final int NSUNITYADS_VIDEO_READY     = 0;
    public static final int NSUNITYADS_VIDEO_START     = 1;
    public static final int NSUNITYADS_VIDEO_ERROR     = 2;
    public static final int NSUNITYADS_VIDEO_FINISH    = 3;
    public static final int NSUNITYADS_VIDEO_REWARD    = 4;

    public nsUnityAds(){}

    /**
     * Initialization is asynchronous: readiness arrives later as NSUNITYADS_VIDEO_READY, and the
     * return value is always 0.
     */
    public int nsUnityAds_Init( String adsID )
    {
        UnityAds.initialize( LoaderActivity.m_Activity, adsID, new IUnityAdsListener() {
            @Override
            public void onUnityAdsReady(String s) {
                Log.i(TAG, "onUnityAdsReady: zoneId = "+s);
                nsUnityCallbackFn(NSUNITYADS_VIDEO_READY);
            }

            @Override
            public void onUnityAdsStart(String s) {
                Log.i(TAG, "onUnityAdsStart: zoneId = "+s);
                nsUnityCallbackFn(NSUNITYADS_VIDEO_START);
            }

            @Override
            public void onUnityAdsFinish(String s, UnityAds.FinishState finishState) {
                Log.i(TAG, "onUnityAdsFinish: zoneId = "+s);
                // FINISH is sent for every ending; a completed view then also sends REWARD, so
                // native code sees 3 followed by 4, while skipped and error endings send only 3.
                nsUnityCallbackFn(NSUNITYADS_VIDEO_FINISH);

                if (finishState == UnityAds.FinishState.COMPLETED) {
                    Log.i(TAG, "onUnityAdsFinish: FinishState.COMPLETED");
                    nsUnityCallbackFn(NSUNITYADS_VIDEO_REWARD);
                }else if (finishState == UnityAds.FinishState.ERROR) {
                    Log.e(TAG, "onUnityAdsFinish: FinishState.ERROR");
                }else {
                    Log.i(TAG, "onUnityAdsFinish: FinishState.SKIPPED");
                }
            }

            @Override
            public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String s) {
                Log.e(TAG, "onUnityAdsError: error = "+s);
                nsUnityCallbackFn(NSUNITYADS_VIDEO_ERROR);
            }
        });

        return 0;
    }

    public boolean nsUnityAds_IsReady()
    {
        return UnityAds.isReady();
    }

    public int nsUnityAds_Show()
    {
        // Returns 0 whether or not an ad was shown, so the return value does not tell callers
        // whether playback happened.
        if (nsUnityAds_IsReady()) {
            Log.i(TAG, "nsUnityAds_Show");
            UnityAds.show( LoaderActivity.m_Activity );
        }

        return 0;
    }

    public int nsUnityAds_Terminate()
    {
        UnityAds.setListener(null);
        return 0;
    }

    public native void nsUnityCallbackFn( int aCallback );

};
