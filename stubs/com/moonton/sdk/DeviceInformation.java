/*
 * Stand-in for the maker's device-information SDK, which no registry serves: it logs the calls
 * and reads whether Wi-Fi is the active network.
 */
package com.moonton.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class DeviceInformation {
    private static final String TAG = "DeviceInformation";

    public static void Init(Context context, Activity activity, boolean debug) {
        Log.i(TAG, "Init " + context.getPackageName() + ", debug: " + debug);
    }

    public static void FatchWifiStateInfo(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        Log.i(TAG, "wifi: " + (info != null && info.getType() == ConnectivityManager.TYPE_WIFI));
    }
}
