/*
 * Process-wide singleton that the launcher activity calls into during its lifecycle. onAppCreate
 * sets up the app's SDKs once. Each activity create, new intent, resume or focus gain then
 * reapplies a fullscreen theme and immersive system-UI flags, and create and new intent also parse
 * the launch intent for deep links, local notification clicks and push extras. Gaining focus
 * schedules a short delayed check that either starts the Unity activity or kills the process. The
 * two activity collections record created activities in order so killMe can finish them all.
 * keepActivity, the first activity seen, provides the package name, system services and
 * broadcasts.
 */
package com.privotix.unityplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.privotix.unityplugin.report.client_loginv2_data;
import com.moonton.sdk.DeviceInformation;
import com.moonton.sdk.SDKReportClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MainContext {
    private static final String TAG = "MainContext";
    /**
     * Lazily created singleton, so every caller shares this one instance and its state.
     */
    private static MainContext instance = null;
    /**
     * Set only in onAppCreate. Until then sendNotificationClickEvent returns early, and the
     * methods that use keepActivity for system services fail inside their catch blocks.
     */
    private Activity keepActivity;
    private int mThemeStyle = 0;
    /**
     * A non-null handler means a start check is pending, so checkStartUnity schedules nothing new.
     * The runnable clears this field when it runs.
     */
    private Handler mCheckStartUnityHandler = null;
    private Runnable mCheckStartUnityRunnable = null;
    /**
     * Set by killMe. After it is set, checkStartUnity schedules nothing.
     */
    private boolean mIsKilled = false;
    private boolean appRunning = false;
    /**
     * Activities in creation order; killMe treats the last entry as the top one. Weak references
     * keep this list from holding finished activities in memory.
     */
    private List<WeakReference<Activity>> actList = new LinkedList<>();
    /**
     * Keyed by activity hashCode so a re-created key can replace its earlier entry in actList.
     */
    private Map<Integer, WeakReference<Activity>> actMaps = new HashMap<>();
    /**
     * Static, so the value lives outside the instance. It is written by setmDeepLinkUrl, including
     * null or empty values.
     */
    private static String mDeepLinkUrl = "";

    private MainContext() {
    }

    /**
     * Double-checked creation: the lock is taken only while instance is still null.
     */
    public static MainContext getInstance() {
        if (instance == null) {
            synchronized (MainContext.class) {
                if (instance == null) {
                    instance = new MainContext();
                }
            }
        }
        return instance;
    }

    /**
     * The log line appears only for a non-empty URL in debug builds, but every value is stored,
     * null included. getDeepLinkUrl turns null into "".
     */
    public void setmDeepLinkUrl(String deepLinkUrl) {
        if (deepLinkUrl != null && !deepLinkUrl.isEmpty()) {
            if (Utile.isDebug()) {
                Utile.LogDebug("AdjustHelper", "MobaGameMainActivityWithExtractor, SetDeepLinkUrl: " + deepLinkUrl);
            }
        }
        mDeepLinkUrl = deepLinkUrl;
    }

    public String getDeepLinkUrl() {
        return mDeepLinkUrl == null ? "" : mDeepLinkUrl;
    }

    /**
     * Runs only once per process because appRunning is checked first. Each SDK setup step has its
     * own try so one failing step does not skip the rest. PushNotification init is outside any
     * try, so its exception reaches the caller.
     */
    public void onAppCreate(Activity activity) {
        if (appRunning) {
            return;
        }
        appRunning = true;
        Log.d(TAG, "onAppCreate");
        this.keepActivity = activity;
        // Stored here and applied to every activity later by checkThemeAndDismissSystemBar.
        mThemeStyle = android.R.style.Theme_Black_NoTitleBar_Fullscreen;

        ActivityInstanceManager.SetupEnvironment(activity);
        AppInfo.InitActivity(activity, false);
        AppInfo.setExtractAll(false);

        // On API 35+ the system page size is sent through the error report channel as a "pageSize"
        // string.
        if (Build.VERSION.SDK_INT >= 35) {
            SDKReportClient.SendError("pageSize" + Os.sysconf(OsConstants._SC_PAGE_SIZE));
        }
        //gpm
        try {
            Application application = activity.getApplication();
            String unityPlayerName = MobaGameUnityActivity.class.getCanonicalName();
            AndroidUtile.initGPM(application, unityPlayerName, false);
        } catch (Throwable e) {
            Log.e(TAG, "onAppCreate, init GPM, Throwable: " + e.toString());
        }

        //ExceptionHandler
        try {
            ExceptionHandlerManager.SetDebug(AppInfo.isDebugMode());
            ExceptionHandlerManager.Install(activity);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate, init ExceptionHandler, Throwable: " + e.toString());
        }

        //DeviceInformation
        try {
            DeviceInformation.Init(activity.getApplicationContext(), activity, false);
            DeviceInformation.FatchWifiStateInfo(activity);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate, init DeviceInformation, Throwable: " + e.toString());
        }

        //SDKReportClient
        try {
            SDKReportClient.Init(activity, false);
        } catch (Throwable e) {
            Log.e(TAG, "onCreate, init SDKReportClient, Throwable: " + e.toString());
        }
        //PushNotification
        PushNotification.getInstance().init(activity);
    }

    /**
     * Records the activity, then applies theme and system-UI flags and parses its launch intent.
     */
    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreate, Activity:" + activity.hashCode());
        WeakReference<Activity> ref = new WeakReference<>(activity);
        int keyId = activity.hashCode();
        // If an activity with the same hashCode was recorded before, its old reference leaves
        // actList, so the list holds one entry per key.
        if (actMaps.containsKey(keyId)) {
            WeakReference<Activity> old = actMaps.get(keyId);
            actList.remove(old);
        }
        actMaps.put(keyId, ref);
        actList.add(ref);

        // Passes keepActivity rather than the activity being created.
        Utile.checkAppReplacingState(keepActivity, true);

        checkThemeAndDismissSystemBar(activity, "onCreate");
        ParseDeeplink(activity);
    }

    protected void onNewIntent(Activity activity, Intent intent) {
        try {
            Log.d(TAG, "onNewIntent " + activity.hashCode());
            //必须重新设置新的intent
            activity.setIntent(intent);

            // The new intent must already be set because ParseDeeplink reads it through
            // activity.getIntent().
            checkThemeAndDismissSystemBar(activity, "onNewIntent");

            ParseDeeplink(activity);
        } catch (Throwable e) {
            String err = "onNewIntent, Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
    }

    protected void onResume(Activity activity) {
        try {
            checkThemeAndDismissSystemBar(activity, "onResume");
        } catch (Throwable e) {
            String err = "onResume, Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
    }

    /**
     * Only a gain of focus does anything: reapply the fullscreen flags, then possibly schedule the
     * Unity start check.
     */
    public void onWindowFocusChanged(Activity activity, boolean hasFocus) {
        if (hasFocus) {
            try {
                checkThemeAndDismissSystemBar(activity, "onWindowFocusChanged");
                checkStartUnity(activity, "onWindowFocusChanged");
            } catch (Throwable e) {
                String err = "onWindowFocusChanged, Throwable: " + e.toString();
                Log.e(TAG, err);
                SDKReportClient.SendError(err);
            }
        }
    }

    /**
     * The theme is set before the flags are changed. Any failure here is only logged.
     */
    private void checkThemeAndDismissSystemBar(final Activity activity, final String from) {
        try {
            activity.setTheme(mThemeStyle);
            dismissSystemBar(activity, from, true);
        } catch (Throwable e) {
            Log.e(TAG, "checkThemeAndDismissSystemBar, Throwable: " + e.toString());
        }
    }

    /**
     * Hides the status and navigation bars, lays the content out behind them, and keeps them
     * hidden after a swipe reveals them.
     */
    private int getNewSystemUiVisibility() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }

    /**
     * Returns early when the version code is below 19, the API level where the immersive-sticky
     * flag first exists.
     */
    private void dismissSystemBar(final Activity activity, final String from, final boolean forceSet) {
        int androidCode = Utile.GetAndroidVersionCode();
        if (androidCode < 19) {
            return;
        }
        try {
            if (AppInfo.isDebugMode()) {
                Log.d(TAG, "dismissSystemBar, from: " + (from == null ? "null" : from) + ", forceSet: " + forceSet);
            }
            // Clearing the flags first makes the new set below a real change, which appears to
            // make the system re-apply the bars' visibility.
            if (forceSet) {
                activity.getWindow().getDecorView().setSystemUiVisibility(0);
            }
            int sysUiVis = activity.getWindow().getDecorView().getSystemUiVisibility();
            int newVis = getNewSystemUiVisibility();
            // The set is skipped only when the flags already match and forceSet is false. Every
            // caller here passes true, so the flags are always set.
            if (newVis == sysUiVis && !forceSet) {
                return;
            }

            activity.getWindow().getDecorView().setSystemUiVisibility(newVis);
        } catch (Throwable e) {
            Log.e(TAG, "dismissSystemBar, from: " + (null == from ? "null" : from) + ", Throwable: " + e.toString());
        }
    }

    /**
     * Schedules one delayed decision per pending check: kill the process or start the Unity
     * activity.
     */
    private void checkStartUnity(final Activity activity, final String from) {
        if (mCheckStartUnityHandler != null) {
            Log.d(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) + ", running...");
            return;
        }
        try {
            // An activity of another type throws ClassCastException here, and the catch below
            // reports it, so only the main activity schedules a check.
            final MobaGameMainActivityWithExtractor mainActivity = (MobaGameMainActivityWithExtractor) activity;
            if (mIsKilled) {
                Log.d(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) + ", killed...");
                return;
            }
            // The runnable clears both fields before acting, so a later focus gain can schedule a
            // new check.
            mCheckStartUnityRunnable = new Runnable() {
                @Override
                public void run() {
                    mCheckStartUnityHandler = null;
                    mCheckStartUnityRunnable = null;
                    int tag = Utile.GetBuddleTag(mainActivity);
                    // 600: MAIN_KILL, 3000: UNITY_RESTART
                    if (tag == 600) {
                        Log.w(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) + ", tag: MAIN_KILL");
                        killMe();
                    } else {
                        Log.d(TAG, "checkStartUnity, from: " + (from == null ? "null" : from) + ", tag: " + (tag == 3000 ? "UNITY_RESTART" : "MAIN_START_UNITY"));
                        // Extra app tasks are removed before the Unity activity is started with
                        // the main activity's intent and tag 400.
                        finishAndRemoveNoAvailableTasks();
                        Utile.SendTag2ActivityWithIntent(mainActivity, 400, MobaGameUnityActivity.class, mainActivity.getIntent());
                    }
                }
            };
            // Bound to the main looper, so the decision runs on the UI thread 50 ms later.
            mCheckStartUnityHandler = new Handler(Looper.getMainLooper());
            mCheckStartUnityHandler.postDelayed(mCheckStartUnityRunnable, 50);
        } catch (Throwable e) {
            String err = "checkStartUnity, from: " + (from == null ? "null" : from) + ", Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
    }

    /**
     * Needs API 21 for getAppTasks and finishAndRemoveTask.
     */
    private void finishAndRemoveNoAvailableTasks() {
        if (Build.VERSION.SDK_INT < 21) return;
        try {
            ActivityManager am = (ActivityManager) keepActivity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.AppTask> taskList = am.getAppTasks();
            List<ActivityManager.AppTask> removeTaskList = null;
            if (taskList != null) {
                for (ActivityManager.AppTask task : taskList) {
                    // A task matches when it started from an activity of this package. Tasks with
                    // no original activity are ignored.
                    if (task.getTaskInfo().origActivity != null && task.getTaskInfo().origActivity.getPackageName().equals(keepActivity.getPackageName())) {
                        if (null == removeTaskList) {
                            removeTaskList = new ArrayList<>();
                        }
                        removeTaskList.add(task);
                    }
                }
            }
            if (null != removeTaskList) {
                // Finishes every matching task except the last one in the list. For example, with
                // three matches, indices 0 and 1 are removed and 2 is kept; with one match nothing
                // is removed.
                for (int i = 0; i < removeTaskList.size() - 1; ++i) {
                    try {
                        ActivityManager.AppTask task = removeTaskList.get(i);
                        task.finishAndRemoveTask();
                    } catch (Throwable e) {
                        if (AppInfo.isDebugMode()) {
                            Log.e(TAG, "finishAndRemoveNoAvailableTasks, finishAndRemoveTask, Throwable: " + e.toString());
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // The debug check itself may throw. If it does, the error is logged unconditionally
            // and reported.
            try {
                if (AppInfo.isDebugMode()) {
                    Log.e(TAG, "finishAndRemoveNoAvailableTasks, Throwable: " + e.toString());
                }
            } catch (Throwable e2) {
                String err = "finishAndRemoveNoAvailableTasks, Throwable: " + e2.toString();
                Log.e(TAG, err);
                SDKReportClient.SendError(err);
            }
        }
    }

    /**
     * Sends the click action as a broadcast 2000 ms later on the main thread, so
     * MNotificationClickHandler hands it to native code. Nothing is sent without keepActivity or
     * with an empty action.
     */
    private void sendNotificationClickEvent(final String action) {
        if (keepActivity == null) {
            return;
        }

        if (TextUtils.isEmpty(action)) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    String packageName = keepActivity.getPackageName();

                    String mnchAction = packageName + ".mnch";

                    Intent intent = new Intent(mnchAction);
                    intent.putExtra("m_click_action", action);

                    // The explicit class name delivers the broadcast only to
                    // MNotificationClickHandler in this package.
                    intent.setClassName(packageName, MNotification.MNotificationClickHandler.class.getName());
                    keepActivity.sendBroadcast(intent);
                } catch (Throwable e1) {
                    if (Utile.isDebug()) {
                        Log.d(TAG, "sendNotificationClickEvent, Exception:" + e1.toString());
                    }
                }
            }
        }, 2000);
    }

    /**
     * Reads the current intent in this order: data URI as deep link, then the local-notification
     * click action, then the remote push bundle, then all extras flattened into JSON launch
     * extras.
     */
    private void ParseDeeplink(Activity activity) {
        try {
            Intent intent = activity.getIntent();
            if (intent != null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    if (AppInfo.isDebugMode()) {
                        Log.d(TAG, "ParseDeeplink, getData: " + uri.toString());
                    }
                    setmDeepLinkUrl(uri.toString());
                }

                // A local notification click returns here, so for that intent the push report and
                // setLaunchExtras are skipped.
                if (intent.hasExtra("m_click_action")) {
                    //本地通知点击事件
                    String clickAction = intent.getStringExtra("m_click_action");
                    sendNotificationClickEvent(clickAction);
                    return;
                }

                // 远端推送点击事件
                Bundle bundle = intent.getBundleExtra("NotificationClickReceiver-bundle");
                // This bundle is put in by a push click. One special name reports only an
                // engine-start step and returns, skipping the launch extras.
                if (null != bundle) {
                    String name = bundle.getString("name", "");
                    if ("unity_engine_report_notice_start_game".equals(name)) {
                        client_loginv2_data.ReportMiniStepForUnityEngine(keepActivity, "kStartEngine4169", 4169);
                        return;
                    }
                    String endTime = bundle.getString("end_time", "");
                    String testId = bundle.getString("test_id", "");
                    String expId = bundle.getString("usr_label", "");
                    if (AppInfo.isDebugMode()) {
                        Log.d("NotificationClickReceiver", "MainContext, ParseDeeplink, hasExtra, "
                                + "name: " + name + ", test_id:" + testId + ", end_time:" + endTime + ", usr_label:" + expId);
                    }

                    // Marks the push as the launch source, then reports the click.
                    PushNotification.getInstance().setLaunchNotification(name);
                    PushNotification.PushReporter.report(keepActivity, name, "|0|0|0|1|0|", testId, "1", endTime, expId);
                }

                // Stays "" when the intent has no extras or JSON building fails, and is stored as
                // is at the end.
                String extraMsg = "";
                Bundle extras = intent.getExtras();
                if (null != extras) {
                    Set<String> keySet = extras.keySet();
                    if (keySet != null && keySet.size() > 0) {
                        Map<String, String> map = new HashMap<>();
                        for (String key : keySet) {
                            try {
                                // A null value makes toString throw. Any such key is logged in
                                // debug and skipped while the loop goes on.
                                String value = extras.get(key).toString();
                                map.put(key, value);
                                if (AppInfo.isDebugMode()) {
                                    Log.d(TAG, "ParseDeeplink, getExtras, key: " + key + ", value: " + value);
                                }
                            } catch (Throwable e) {
                                if (AppInfo.isDebugMode()) {
                                    Log.e(TAG, "ParseDeeplink, getExtras, Throwable: " + e.toString());
                                }
                            }
                        }
                        // A "taskid" extra reports deep-link step 11, with missing vid and pushid
                        // passed as "".
                        if (extras.containsKey("taskid")) {
                            SDKReportManager.getInstance().reportDeeplinkStep(keepActivity,
                                    11,
                                    "",
                                    extras.getString("vid", ""),
                                    extras.getString("taskid"),
                                    extras.getString("pushid", ""));
                        }
                        // The analytics bundle nests one more key. It is lifted into the flat map
                        // so it appears in the JSON as well.
                        if (extras.containsKey("gcm.n.analytics_data")) {
                            Bundle b = (Bundle) extras.get("gcm.n.analytics_data");
                            if (b.containsKey("google.c.a.m_l")) {
                                map.put("google.c.a.m_l", b.getString("google.c.a.m_l"));
                            }
                        }
                        try {
                            //collect all extras into extraMsg
                            JSONObject jsonObject = new JSONObject(map);
                            extraMsg = jsonObject.toString();
                        } catch (Throwable e) {
                            if (AppInfo.isDebugMode()) {
                                Log.e(TAG, "ParseDeeplink, getExtras, JSONObject Throwable: " + e.toString());
                            }
                        }
                    }
                }
                // Called for every intent not handled by an early return, so earlier launch extras
                // are overwritten, with "" if there are none.
                PushNotification.getInstance().setLaunchExtras(extraMsg);
            }
        } catch (Throwable e) {
            String err = "ParseDeeplink, Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
    }

    /**
     * Ends the app in a fixed order: stop further start checks, mark a finishing top activity,
     * wait briefly for a pending report, finish all activities, then kill this process.
     */
    private void killMe() {
        mIsKilled = true;
        try {
            if (mCheckStartUnityHandler != null && mCheckStartUnityRunnable != null) {
                mCheckStartUnityHandler.removeCallbacks(mCheckStartUnityRunnable);
            }
        } catch (Throwable e) {
            String err = "killMe, removeCallbacks, Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
        try {
            int count = actList.size();
            if (count > 0) {
                try {
                    // The last recorded activity is the top one. If it is already finishing, its
                    // intent is given Utile.ACTIVITY_TAG set to -1.
                    WeakReference<Activity> topRef = actList.get(count - 1);
                    final Activity top = topRef != null ? topRef.get() : null;
                    if (top != null && top.isFinishing()) {
                        Intent intent = top.getIntent();
                        if (intent != null) {
                            Log.d(TAG, "killMe, set Utile.ACTIVITY_TAG, Act:" + top.hashCode());
                            intent.putExtra(Utile.ACTIVITY_TAG, -1);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "killMe, set Utile.ACTIVITY_TAG, Exception:" + e.toString());
                }
            }
            // Blocks this thread for up to about a second so a running report can complete before
            // the process dies.
            checkReport("killMe");

            Log.d(TAG, "killMe, pid: " + Process.myPid() + ", tid: " + Process.myTid() + ", threadId: " + Thread.currentThread().getId());

            try {
                // Finishes each activity that is still alive and not finishing, then empties both
                // collections.
                for (WeakReference<Activity> ref : actList) {
                    Activity act = ref != null ? ref.get() : null;
                    if (act != null && !act.isFinishing()) {
                        Log.d(TAG, "killMe, Act:" + act.hashCode() + " finish");
                        act.finish();
                    }
                }
                actList.clear();
                actMaps.clear();
            } catch (Throwable e) {
                Log.e(TAG, "killMe, finish, Throwable: " + e.toString());
            }

            try {
                // Ends this process; code after this call is not expected to run.
                Process.killProcess(Process.myPid());
            } catch (Throwable e) {
                Log.e(TAG, "killMe, killProcess, Throwable: " + e.toString());
            }
        } catch (Throwable e) {
            String err = "killMe, Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
    }

    /**
     * Polls SDKCommonReport every 50 ms, returns as soon as it is idle, and otherwise gives up
     * after the wait.
     */
    private void checkReport(String from) {
        if (from == null) {
            from = "null";
        }
        try {
            long tick = SystemClock.elapsedRealtime();
            long cost;

            if (SDKCommonReport.IsRunning()) {
                Log.w(TAG, "checkReport: " + from + ". SDKCommonReport is running...");
            }

            // wait up to about one second for the report to finish
            do {
                if (!SDKCommonReport.IsRunning()) {
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (Throwable e) {

                }
                cost = SystemClock.elapsedRealtime() - tick;
            } while (cost < 1000);
            // After about 20 polls, cost is just over 1000, so the integer division logs 1 second.
            Log.w(TAG, "checkReport: " + from + ". Has been waiting for " + (cost / 1000) + " seconds, there may be a network error!");
        } catch (Throwable e) {
            String err = "checkReport, from: " + from + ", Throwable: " + e.toString();
            Log.e(TAG, err);
            SDKReportClient.SendError(err);
        }
    }
}
