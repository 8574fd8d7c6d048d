/*
 * Serves a rewarded video ad through Google Mobile Ads for native code. nsAdMob_Init creates the
 * ad instance, attaches a listener and starts the first load. The listener turns ad events into
 * the NSADMOB_VIDEO_* codes passed to nsAdMobCallbackFn. After each close a new load begins.
 * Lifecycle hooks forward pause, resume and destroy to the ad on the UI thread.
 */
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.ideaworks3d.marmalade.LoaderActivitySlave;

class nsAdMob extends LoaderActivitySlave
{
	private static final String TAG = "nsAdMob";

	/**
	 * mGameID is passed to MobileAds.initialize and mUnitID names the ad unit that loadAd
	 * requests.
	 */
	private String mGameID = null;
	private String mUnitID = null;

	/**
	 * Null before init and after nsAdMob_Terminate; every user checks for null first.
	 */
	RewardedVideoAd mAd = null;

	public native void nsAdMobCallbackFn(int fd);
	public static final int NSADMOB_VIDEO_START             = 0;
	public static final int NSADMOB_VIDEO_REWARD            = 1;
	public static final int NSADMOB_VIDEO_READY             = 2;
	public static final int NSADMOB_VIDEO_FINISHED          = 3;
	public static final int NSADMOB_VIDEO_UNAVAILABLE      	= 4;

	// Video requests are async and report back into native code through
	// nsAdMobCallbackFn with one of the NSADMOB_VIDEO_* values.

	private void LoadVideo()
	{
		// Loads nothing until init has stored both the ad instance and the ID.
		if (mAd != null && mGameID != null)
		{
			Log.i(TAG, "mAd.loadAd");

			AdRequest adRequest = new AdRequest.Builder().build();
			mAd.loadAd(mUnitID, adRequest);		
		}
	}

	/**
	 * Returns 1 if no ad instance could be obtained, otherwise 0. A return of 0 does not mean an
	 * ad is loaded; readiness comes later through NSADMOB_VIDEO_READY or nsAdMob_IsReady.
	 */
	public int nsAdMob_Init( String inGameID, String inUnitID )
	{
		mGameID = inGameID;
		MobileAds.initialize(LoaderActivity.m_Activity, mGameID);

		mUnitID = inUnitID;							
		mAd = MobileAds.getRewardedVideoAdInstance(LoaderActivity.m_Activity);
		Log.i(TAG, "mAd = " + mAd);

		if (mAd == null)
		{
			return 1;
		}

		Log.i(TAG, "mAd.setRewardedVideoAdListener");

		mAd.setRewardedVideoAdListener(new RewardedVideoAdListener() 
		{
			@Override
			public void onRewardedVideoAdLoaded()
			{
				Log.i(TAG, "Rewarded: onRewardedVideoAdLoaded");
				nsAdMobCallbackFn(NSADMOB_VIDEO_READY);
			}

			@Override
			public void onRewardedVideoAdOpened()
			{
				Log.i(TAG, "Rewarded: onRewardedVideoAdOpened");
 			}		

			@Override
			public void onRewardedVideoStarted()
			{
				Log.i(TAG, "Rewarded: onRewardedVideoStarted");
				nsAdMobCallbackFn(NSADMOB_VIDEO_START);
			}		

			@Override
			public void onRewardedVideoAdClosed()
			{
				Log.i(TAG, "Rewarded: onRewardedVideoAdClosed");
				// The next ad starts loading before FINISHED is reported, so native code may soon
				// see READY again.
				LoadVideo();
				nsAdMobCallbackFn(NSADMOB_VIDEO_FINISHED);
			}		

			@Override
			public void onRewardedVideoCompleted()
			{
				Log.i(TAG, "Rewarded: onRewardedVideoCompleted");
			}		

			@Override
			public void onRewarded(RewardItem reward) 
			{
				Log.i(TAG, "Rewarded:  onRewarded!");

				// Only the event is reported; the reward item's type and amount are not passed on.
				nsAdMobCallbackFn(NSADMOB_VIDEO_REWARD);
			}

			@Override
			public void onRewardedVideoAdLeftApplication()
			{
				Log.i(TAG, "Rewarded: onRewardedVideoAdLeftApplication ");
			}		

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode)
			{
				Log.i(TAG, "Rewarded: onRewardedVideoAdFailedToLoad: " + errorCode);
				// Nothing reloads here; LoadVideo runs only from init and after a close.
				nsAdMobCallbackFn(NSADMOB_VIDEO_UNAVAILABLE);
			}		
		});
		LoadVideo();
		return 0;
	}

	public boolean nsAdMob_IsReady()
	{
		// False before init, after terminate, or while a load is still pending.
		return mAd != null && mAd.isLoaded();
	}

	public int nsAdmob_Show()
	{	
		// Showing an ad that is not loaded is skipped silently; the return value is 0 either way.
		if (nsAdMob_IsReady())
		{
			mAd.show();
		}

		return 0;
	}


	public int nsAdMob_Terminate()
	{
		if (mAd != null)
		{
			// The listener is detached before destroy so no further callbacks reach native code,
			// and nulling mAd makes nsAdMob_IsReady return false afterwards.
			mAd.setRewardedVideoAdListener(null);
			mAd.destroy(LoaderActivity.m_Activity);
			mAd = null;
		}
		return 0;
	}
	// -----------------------------------------------------------------------------
	// AdMob RewardedVideo lifecycles, 
	// -----------------------------------------------------------------------------
	@Override protected void onResume()
	{
		LoaderActivity.m_Activity.runOnUiThread( new Runnable() 
		{
			public void run()
			{
				// The null check sits inside the posted task because mAd may change between
				// posting and running.
				if (mAd != null)
				{
					mAd.resume(LoaderActivity.m_Activity);
				}
			 }
		});
	}

	@Override protected void onPause()
	{
		LoaderActivity.m_Activity.runOnUiThread( new Runnable() 
		{
			public void run()
			{
				if (mAd != null)
				{
					mAd.pause(LoaderActivity.m_Activity);
				}
			}
		});
	}

	@Override public void onDestroy()
	{
		// Destroys the ad on the UI thread like the other hooks.
		LoaderActivity.m_Activity.runOnUiThread( new Runnable() 
		{
			public void run()
			{
				if (mAd != null)
				{
					mAd.destroy(LoaderActivity.m_Activity);
				}	
			}
		});
 	}
		
}
