package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Process;
import android.util.Log;

/**
 * Small helpers shared by the launcher: debug logging, the activity tag that travels in an
 * intent, and the check for an app that is being replaced by an update.
 */
public class Utile {
    private static final String TAG = "Utile";
    /**
     * Intent extra naming why an activity was started: 400 start Unity, 600 kill the app,
     * 3000 restart Unity.
     */
    public static final String ACTIVITY_TAG = "__ACTIVITY_TAG_";

    public static boolean isDebug() {
        return AppInfo.isDebugMode();
    }

    public static void LogDebug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static int GetAndroidVersionCode() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * While an update replaces the app, its activities get no resources. Such a process cannot
     * go on, so with killIfReplacing it is ended. Returns whether the app is being replaced.
     */
    public static boolean checkAppReplacingState(Activity activity, boolean killIfReplacing) {
        if (activity == null || activity.getResources() != null) {
            return false;
        }
        Log.w(TAG, "checkAppReplacingState, the app is being replaced");
        if (killIfReplacing) {
            Process.killProcess(Process.myPid());
        }
        return true;
    }

    /**
     * The tag of the intent the activity was started with; 0 when it has none.
     */
    public static int GetBuddleTag(Activity activity) {
        Intent intent = activity.getIntent();
        return intent == null ? 0 : intent.getIntExtra(ACTIVITY_TAG, 0);
    }

    /**
     * Starts cls with the data and extras of the given intent, plus the tag.
     */
    public static void SendTag2ActivityWithIntent(Activity activity, int tag, Class<?> cls, Intent from) {
        Intent intent = new Intent(activity, cls);
        if (from != null) {
            intent.setData(from.getData());
            if (from.getExtras() != null) {
                intent.putExtras(from.getExtras());
            }
        }
        intent.putExtra(ACTIVITY_TAG, tag);
        activity.startActivity(intent);
    }
}
