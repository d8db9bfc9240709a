/*
 * Stand-in for the performance-monitor SDK's set-up call: it logs which activity it would watch.
 */
package com.privotix.unityplugin;

import android.app.Application;
import android.util.Log;

public class AndroidUtile {
    public static void initGPM(Application application, String unityPlayerName, boolean debug) {
        Log.i("AndroidUtile", "initGPM " + unityPlayerName + ", debug: " + debug);
    }
}
