/*
 * Small helpers for native code: the app's own package name, whether another package is installed,
 * and launching another package's main activity.
 */
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ideaworks3d.marmalade.LoaderActivity;

public class nsShared {

    public nsShared() {}

    public String GetBundleID() {
        Context context = LoaderAPI.getActivity().getApplicationContext();
        return context.getPackageName();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, giving
     * false; a null activity or package manager also gives false.
     */
    public boolean CheckIntalled(String aIdBundle) {
        Context ctx = LoaderActivity.m_Activity;
        if (ctx != null) {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                try { pm.getPackageInfo(aIdBundle, PackageManager.GET_META_DATA); return true; }
                catch (PackageManager.NameNotFoundException e) { return false; }
            }
        }
        return false;
    }

    /**
     * Does nothing when the package is absent or has no launcher activity; NEW_TASK starts the
     * other app in its own task.
     */
    public void RunApp(String aIdBundle) {
        Context ctx = LoaderActivity.m_Activity;
        if (ctx != null) {
            PackageManager pm = ctx.getPackageManager();
            if (pm != null) {
                Intent LaunchIntent = pm.getLaunchIntentForPackage(aIdBundle);
                if (LaunchIntent != null) {
                    LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(LaunchIntent);
                }
            }
        }
    }
}
