package com.privotix.unityplugin;

import android.app.Activity;
import android.app.Application;

/**
 * Keeps the application that the launcher's first activity belongs to.
 */
public class ActivityInstanceManager {
    private static Application sApplication;

    public static void SetupEnvironment(Activity activity) {
        sApplication = activity.getApplication();
    }
}
