/*
 * Builds a launch intent for MobaGameMainActivityWithExtractor from system properties, drives the
 * activity to resumed and focused, and advances the main looper past the check. It then prints
 * what the launcher left behind: the next started activity and its tag, the deep link, the launch
 * notification and extras from their singletons, and whether the launcher finished or the process
 * was killed.
 */
package com.privotix.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;

import com.privotix.unityplugin.MainContext;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;
import com.privotix.unityplugin.PushNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

/**
 * Starts the launcher as the system would, in Robolectric: a launch intent with -Ddata=URI,
 * -Dextras=key=value,... and -Dtag=N, then create, resume and focus, and the 50 ms check.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, MobaGameMainActivityWithExtractor.class);
        String data = System.getProperty("data", "");
        if (!data.isEmpty()) intent.setData(Uri.parse(data));
        // An unset property splits to one empty string, which has no = and is skipped; a value
        // keeps everything after the first =, so a=b=c puts extra a with value b=c.
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.contains("=")) intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // A non-numeric tag throws NumberFormatException and fails the test.
        if (!System.getProperty("tag", "").isEmpty()) intent.putExtra("__ACTIVITY_TAG_", Integer.parseInt(System.getProperty("tag")));

        ActivityController<MobaGameMainActivityWithExtractor> launcher =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).setup();
        launcher.windowFocusChanged(true);
        // 60 ms of looper time lets work delayed by 50 ms run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));

        // Removes and returns the first intent started from the application, or null when none was
        // started.
        Intent next = shadowOf(app).getNextStartedActivity();
        System.out.println("started activity: " + (next == null ? "none" : next.getComponent().getClassName()
                + ", __ACTIVITY_TAG_=" + next.getIntExtra("__ACTIVITY_TAG_", 0)));
        System.out.println("deep link url: " + MainContext.getInstance().getDeepLinkUrl());
        System.out.println("launch notification: " + PushNotification.getInstance().getLaunchNotification());
        System.out.println("launch extras: " + PushNotification.getInstance().getLaunchExtras());
        System.out.println("launcher finished: " + launcher.get().isFinishing()
                + ", process killed: " + ShadowProcess.wasKilled(Process.myPid()));
    }
}
