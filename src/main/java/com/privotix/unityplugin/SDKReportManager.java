/*
 * Lazily creates one shared reporter that joins a deep-link step's fields with '|' and passes them
 * on under "deeplink_step".
 */
package com.privotix.unityplugin;

import android.content.Context;

/**
 * Reports the steps of a deep link, each as "step|detail|vid|taskid|pushid".
 */
public class SDKReportManager {
    private static SDKReportManager instance;

    public static synchronized SDKReportManager getInstance() {
        if (instance == null) {
            instance = new SDKReportManager();
        }
        return instance;
    }

    public void reportDeeplinkStep(Context ctx, int step, String detail, String vid, String taskId, String pushId) {
        // For example, step 2 with detail "ok" and three empty ids gives "2|ok|||". A null field
        // becomes the text "null".
        SDKCommonReport.Send("deeplink_step", step + "|" + detail + "|" + vid + "|" + taskId + "|" + pushId);
    }
}
