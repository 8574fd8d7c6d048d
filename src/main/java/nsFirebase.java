/*
 * Bridges Firebase Cloud Messaging for a Marmalade app. registerModule uses reflection to look for
 * the local notification receiver and its two key constants. When they are found, onNewIntent
 * ignores intents that carry either key. Every other incoming intent has its extras repackaged as
 * a received message for MessageForwardingService, and it then becomes the activity's current
 * intent. The probe results are static, so all instances share them from the first registerModule
 * call on.
 */
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.google.firebase.messaging.MessageForwardingService;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.garbevel.GarbevelMainActivity;

import java.lang.reflect.Field;

public class nsFirebase {
    private static final String TAG = "nsFirebase";
    /**
     * True only when the class and both key constants were read; if the second constant fails, the
     * first key stays set but this flag stays false, so onNewIntent still forwards everything.
     */
    private static boolean nsLocalNotifPresent = false;
    private static String nsLocalNotifIdKey = null;
    private static String nsLocalNotifIdHashKey = null;

    public Activity getActivity() {
        return LoaderAPI.getActivity();
    };

    public void registerModule() {
        Log.v(TAG, "registerModule");

        try {
            Class localNotifBcastReceiverClass = Class.forName("com.garbevel.nslocalnotifications.LocalNotifBcastReceiver");
            Field idKey = localNotifBcastReceiverClass.getField("NOTIFICATION_ID_KEY");
            // get(null) reads a static field; a missing class or field ends up in the catch below.
            nsLocalNotifIdKey = (String)idKey.get(null);
            Field idHashKey = localNotifBcastReceiverClass.getField("NOTIFICATION_ID_HASH_KEY");
            nsLocalNotifIdHashKey = (String)idHashKey.get(null);
            nsLocalNotifPresent = true;
            Log.v(TAG, "nsLocalNotifications is present, will skip local notifications in onNewIntent. nsLocalNotifIdKey = " + nsLocalNotifIdKey + ", nsLocalNotifIdHashKey = " + nsLocalNotifIdHashKey);
        } catch (Exception e) {
            Log.v(TAG, "nsLocalNotifications is not present or error occured during loading the class and its fields");
        }

        GarbevelMainActivity.Modules_Register(getClass().getName());
    };
    public void onNewIntent(Intent intent) {
        Log.v(TAG, "onNewIntent");

        // Either key present as an extra marks a local notification; each key is null-checked
        // before use.
        if (nsLocalNotifPresent && ((nsLocalNotifIdKey != null && intent.hasExtra(nsLocalNotifIdKey)) || (nsLocalNotifIdHashKey != null && intent.hasExtra(nsLocalNotifIdHashKey)))){
            Log.e(TAG, "nsLocalNotifications notification, ignoring");
        } else {
            // forward the intent extras to Firebase as a received message
            Intent newIntent = new Intent(getActivity(), MessageForwardingService.class);
            newIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
            newIntent.putExtras(intent);

            // starting the service is not done on Android 8 and above
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                // startService returns null when no matching service is found.
                if (getActivity().startService(newIntent) == null) {
                    Log.e(TAG, "Failed to start MessageForwardingService! Ensure that you have it in your manifest.");
                }
            } else {
                Log.e(TAG, "startService call avoided (missing Oreo implementation).");
            }
            // Later getIntent calls on the activity now return this intent rather than the
            // starting one.
            getActivity().setIntent(intent);
        }
    };

    /**
     * getIdentifier returns 0 for a missing resource, so this is true only when both string
     * resources exist; with only one, it is false.
     */
    public boolean isOptionsResourcePresent() {
        Activity activity = getActivity();
        int res_id_gai = activity.getResources().getIdentifier("google_app_id", "string", activity.getPackageName());
        int res_id_gak = activity.getResources().getIdentifier("google_api_key", "string", activity.getPackageName());
        return res_id_gai != 0 && res_id_gak != 0;
    };

    /**
     * Not cancelable, so only the Ok button closes it; like any dialog it needs a Looper thread,
     * normally the UI thread.
     */
    public void nativeAlertDialog(final String message) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle("NSFIREBASE")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        });

        builder.create();
        builder.show();
    }

}
