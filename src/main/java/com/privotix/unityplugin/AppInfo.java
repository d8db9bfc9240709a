package com.privotix.unityplugin;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

/**
 * What the launcher knows of the app: its ApplicationInfo, taken from the first activity, and
 * whether every asset is to be extracted.
 */
public class AppInfo {
    private static ApplicationInfo sApplicationInfo;
    private static boolean sExtractAll;

    /**
     * Takes the app's information from the activity; once set it is kept unless force is given.
     */
    public static void InitActivity(Activity activity, boolean force) {
        if (sApplicationInfo == null || force) {
            sApplicationInfo = activity.getApplicationInfo();
        }
    }

    public static void setExtractAll(boolean extractAll) {
        sExtractAll = extractAll;
    }

    /**
     * The app's debuggable flag; false before InitActivity.
     */
    public static boolean isDebugMode() {
        return sApplicationInfo != null && (sApplicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
