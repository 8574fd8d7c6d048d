/*
 * Drives the AdMob and Unity Ads wrappers by calling their listener callbacks and the activity
 * lifecycle directly. One list records each integer code they report to the native hook and, for
 * AdMob, each ad method they call, and its exact order is asserted.
 */
import static org.junit.Assert.*;

import static com.garbevel.GarbevelMainActivityTest.launch;

import com.galbera.juicyfruit.Main;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    final List<Object> calls = new ArrayList<>();
    final nsAdMob admob = new nsAdMob() {
        @Override public void nsAdMobCallbackFn(int fd) { calls.add(fd); }
    };

    @Test
    public void adMobListenerReportsReadyStartRewardFinishedUntilTerminate() {
        launch();
        assertEquals(0, admob.nsAdMob_Init("app", "unit"));
        RewardedVideoAd ad = admob.mAd;
        RewardedVideoAdListener l = ad.getRewardedVideoAdListener();
        // Per the expected list, load failure reports 4, load 2, start 0, reward 1 and close 3,
        // while opened and completed report nothing.
        l.onRewardedVideoAdFailedToLoad(3);
        l.onRewardedVideoAdLoaded();
        l.onRewardedVideoAdOpened();
        l.onRewardedVideoStarted();
        l.onRewardedVideoCompleted();
        l.onRewarded(null);
        l.onRewardedVideoAdClosed();
        assertEquals(Arrays.<Object>asList(4, 2, 0, 1, 3), calls);
        admob.nsAdMob_Terminate();
        assertNull(ad.getRewardedVideoAdListener());
    }

    @Test
    public void adMobShowsOnlyLoadedAdsReloadsOnCloseAndFollowsTheActivity() {
        ActivityController<Main> activity = launch();
        admob.nsAdMob_Init("app", "unit");
        RewardedVideoAdListener l = admob.mAd.getRewardedVideoAdListener();
        final boolean[] loaded = {false};
        // The proxy stands in for the ad: isLoaded answers from the flag without being recorded,
        // and every other method is logged by name and returns null.
        admob.mAd = (RewardedVideoAd) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {RewardedVideoAd.class}, (p, m, a) -> {
                    if (m.getName().equals("isLoaded")) return loaded[0];
                    calls.add(m.getName());
                    return null;
                });
        // With isLoaded false, show is never called on the ad.
        admob.nsAdmob_Show();
        assertFalse(admob.nsAdMob_IsReady());
        loaded[0] = true;
        assertTrue(admob.nsAdMob_IsReady());
        admob.nsAdmob_Show();
        // The listener taken before the swap now drives the proxy: closing calls loadAd on it
        // before reporting 3.
        l.onRewardedVideoAdClosed();
        // Pause, resume and destroy reach the ad, while stop adds nothing.
        activity.pause().resume().pause().stop().destroy();
        assertEquals(Arrays.<Object>asList("show", "loadAd", 3, "pause", "resume", "pause", "destroy"), calls);
    }

    @Test
    public void unityAdsReportEachEventAndNothingAfterTerminate() {
        launch();
        nsUnityAds unity = new nsUnityAds() {
            @Override public void nsUnityCallbackFn(int c) { calls.add(c); }
        };
        unity.nsUnityAds_Init("game");
        unity.nsUnityAds_Show();
        unity.nsUnityAds_Init("");
        unity.nsUnityAds_Show();
        unity.nsUnityAds_Init("game");
        unity.nsUnityAds_Terminate();
        unity.nsUnityAds_Show();
        // Seven calls are expected to yield six codes, with the show after terminate adding none.
        assertEquals(Arrays.<Object>asList(0, 1, 3, 4, 2, 0), calls);
    }
}
