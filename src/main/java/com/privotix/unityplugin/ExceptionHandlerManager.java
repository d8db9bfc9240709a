package com.privotix.unityplugin;

import android.app.Activity;
import android.util.Log;

import com.moonton.sdk.SDKReportClient;

/**
 * Reports uncaught exceptions through SDKReportClient, then hands them on to the handler that was
 * installed before, so the system still ends the app as usual.
 */
public class ExceptionHandlerManager {
    private static final String TAG = "ExceptionHandler";
    private static boolean sDebug;
    private static boolean sInstalled;

    public static void SetDebug(boolean debug) {
        sDebug = debug;
    }

    public static synchronized void Install(Activity activity) {
        if (sInstalled) {
            return;
        }
        sInstalled = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            try {
                String err = "uncaught, thread: " + thread.getName() + ", " + Log.getStackTraceString(e);
                if (sDebug) {
                    Log.e(TAG, err);
                }
                SDKReportClient.SendError(err);
            } catch (Throwable ignored) {
            }
            if (previous != null) {
                previous.uncaughtException(thread, e);
            }
        });
    }
}
