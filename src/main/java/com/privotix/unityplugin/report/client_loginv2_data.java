package com.privotix.unityplugin.report;

import android.content.Context;

import com.privotix.unityplugin.SDKCommonReport;

/**
 * Login-flow step reports; a mini step is sent as "name|id".
 */
public class client_loginv2_data {
    public static void ReportMiniStepForUnityEngine(Context ctx, String stepName, int stepId) {
        SDKCommonReport.Send("client_loginv2_data", stepName + "|" + stepId);
    }
}
