package com.privotix.unityplugin;

import android.app.Activity;
import android.content.Context;

/**
 * Holds what a push click launched the app with, for the game to read back: the notification's
 * name and the launch intent's extras as JSON.
 */
public class PushNotification {
    private static PushNotification instance;
    private Context mContext;
    private String mLaunchNotification = "";
    private String mLaunchExtras = "";

    public static synchronized PushNotification getInstance() {
        if (instance == null) {
            instance = new PushNotification();
        }
        return instance;
    }

    public void init(Activity activity) {
        mContext = activity.getApplicationContext();
    }

    public void setLaunchNotification(String name) {
        mLaunchNotification = name;
    }

    public String getLaunchNotification() {
        return mLaunchNotification;
    }

    public void setLaunchExtras(String extras) {
        mLaunchExtras = extras;
    }

    public String getLaunchExtras() {
        return mLaunchExtras;
    }

    /**
     * Reports what happened to a push notification (its steps as "|a|b|c|d|e|" flags).
     */
    public static class PushReporter {
        public static void report(Context ctx, String name, String steps, String testId, String count, String endTime, String expId) {
            SDKCommonReport.Send("push_notification",
                    name + "," + steps + "," + testId + "," + count + "," + endTime + "," + expId);
        }
    }
}
