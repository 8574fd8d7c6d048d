/*
 * Tracks the APK expansion files that native code says the app needs, checks whether they are on
 * the device, reports their paths and launches the downloader screen. ExpansionFilesAddFile must
 * be called for each file before the other methods can see it. The registered list is static, so
 * every instance shares it. With nothing registered, delivery reports true and both path methods
 * return null.
 */
import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.vending.expansion.downloader.Helpers;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;
import com.garbevel.downloader.DownloaderActivity;

import java.util.ArrayList;
import java.util.List;

class ExpansionFiles
{
	private static final String LOG_TAG = "ExpansionFiles";

	/**
	 * One expected expansion file: main or patch, its version, and its expected size in bytes.
	 */
	private static class XAPKFile
	{
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile( boolean isMain, int fileVersion, long fileSize )
		{
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	/**
	 * Stays null until the first file is added; entries are never removed.
	 */
	private static List<XAPKFile> xAPKS = null;

	public void ExpansionFilesAddFile( boolean isMain, int fileVersion, long fileSize )
	{
		Log.d( LOG_TAG, "ExpansionFilesAddFile(" + isMain + "," + fileVersion + "," + fileSize + ")" );
		if ( xAPKS == null )
		{
			xAPKS = new ArrayList<XAPKFile>();
		}
		xAPKS.add( new XAPKFile( isMain, fileVersion, fileSize ) );
	}

	/**
	 * Returns false when there is no activity and true when no files are registered. Otherwise it
	 * returns true only if every registered file is found. For example, with a main file present
	 * and a patch missing, it returns false at the patch.
	 */
	public boolean ExpansionFilesDelivered()
	{
		boolean fReturn;
		LoaderActivity activity = LoaderAPI.getActivity();

		Log.d( LOG_TAG, "ExpansionFilesDelivered()" );
		if ( activity == null )
		{
			Log.d( LOG_TAG, "ExpansionFilesDelivered() - >false (no activity)" );
			fReturn = false;
		}
		else if ( xAPKS == null )
		{
			Log.d( LOG_TAG, "ExpansionFilesDelivered() - >true (no files)" );
			fReturn = true;
		}
		else
		{
			fReturn = true;
			for ( XAPKFile xf : xAPKS )
			{
				// Each file is looked up by the name Helpers derives from its main/patch flag and
				// version, together with the recorded size; the first miss ends the loop.
				String fileName = Helpers.getExpansionAPKFileName( activity, xf.mIsMain, xf.mFileVersion );
				if ( !Helpers.doesFileExist( activity, fileName, xf.mFileSize, false ) )
				{
					Log.d( LOG_TAG, "ExpansionFilesDelivered() - >false , missing:" + fileName );
					fReturn = false;
					break;
				}
			}

			if ( fReturn )
			{
				Log.d( LOG_TAG, "ExpansionFilesDelivered() ->true" );
			}
		}

		return fReturn;
	}

	public void EnableObbWorkaround()
	{
		// Sets a flag held in Helpers; nothing in this class turns it off again.
		Helpers.setEnableAPI23Workaround( true );
	}

	/**
	 * Uses the first registered main file only. It returns null with no activity, no registered
	 * files or no main entry.
	 */
	public String ExpansionFilesMainPath()
	{
		LoaderActivity activity = LoaderAPI.getActivity();

		String mainPath = null;
		if ( activity != null && xAPKS != null )
		{
			for ( XAPKFile xf : xAPKS )
			{
				if ( xf.mIsMain )
				{
					String fileName = Helpers.getExpansionAPKFileName( activity, xf.mIsMain, xf.mFileVersion );
					mainPath = Helpers.generateSaveFileName( activity, fileName );
					break;
				}
			}
		}
		return mainPath;
	}

	/**
	 * Same search as the main path, but for the first file that is not main.
	 */
	public String ExpansionFilesPatchPath()
	{
		LoaderActivity activity = LoaderAPI.getActivity();

		String patchPath = null;
		if ( activity != null && xAPKS != null )
		{
			for ( XAPKFile xf : xAPKS )
			{
				if ( !xf.mIsMain )
				{
					String fileName = Helpers.getExpansionAPKFileName( activity, xf.mIsMain, xf.mFileVersion );
					patchPath = Helpers.generateSaveFileName( activity, fileName );
					break;
				}
			}
		}
		return patchPath;
	}

	public void ExpansionFilesStartDownload()
	{
		// The IsRunning check keeps a second downloader screen from being stacked on top of one
		// already open.
		if (!DownloaderActivity.IsRunning())
		{
			Activity activity = LoaderAPI.getActivity();
			if (activity != null)
			{
				Intent downloaderIntent = new Intent(activity, DownloaderActivity.class);
				// Request code 0, so the result is delivered to the loader activity's
				// activity-result handling.
				activity.startActivityForResult(downloaderIntent, 0);
			}
			else
			{
				Log.d(LOG_TAG, "ExpansionFilesStartDownload() failed (no activity)");
			}
		}
	}
}
