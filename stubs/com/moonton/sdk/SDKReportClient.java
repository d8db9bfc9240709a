/*
 * Stand-in for the maker's report SDK, which no registry serves: it keeps the activity it is
 * initialised with and logs what it is sent instead of sending it to the report server.
 */
package com.moonton.sdk;

import android.app.Activity;
import android.util.Log;

public class SDKReportClient {
    private static final String TAG = "SDKReportClient";

    public static void Init(Activity activity, boolean debug) {
        Log.i(TAG, "Init " + activity.getPackageName() + ", debug: " + debug);
    }

    public static void SendError(String error) {
        Log.i(TAG, "SendError " + error);
    }

    public static void SendReport(String event, String data) {
        Log.i(TAG, "SendReport " + event + ": " + data);
    }
}
