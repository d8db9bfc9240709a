/*
 * Starts MobaGameMainActivityWithExtractor under Robolectric with chosen intents and checks what
 * follows. It looks at which activity is started and with which extras, and whether tag 600
 * finishes the activity and kills the process. It also checks what deep-link and push-notification
 * data end up in MainContext and PushNotification. Each test first clears MainContext's static
 * instance by reflection. launch, launcherIntent and freshMainContext are shared with
 * MNotificationTest.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** MainContext is a process-wide singleton; each test starts a fresh process's worth of it. */
    @Before
    public void setUp() throws Exception {
        freshMainContext();
    }

    static void freshMainContext() throws Exception {
        // Reflection reaches the private static field; setting it to null drops the instance an
        // earlier test left behind.
        Field instance = MainContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static ActivityController<MobaGameMainActivityWithExtractor> launch(Intent intent) {
        ActivityController<MobaGameMainActivityWithExtractor> controller =
                Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class, intent).setup();
        // Gives the activity window focus, then runs 60 ms of main-looper time so work posted
        // within that span has run before the test checks.
        controller.windowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        return controller;
    }

    static Intent launcherIntent() {
        // An explicit intent for the launcher activity; tests add extras or data to it.
        return new Intent(RuntimeEnvironment.getApplication(), MobaGameMainActivityWithExtractor.class);
    }

    @Test
    public void launchStartsUnityWithTag400AndTheIntentsExtras() {
        Intent intent = launcherIntent().putExtra(Utile.ACTIVITY_TAG, 400).putExtra("room", "7");
        launch(intent);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tag 400 leads to MobaGameUnityActivity, and the tag and the other extras travel with it.
        assertEquals(MobaGameUnityActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(400, started.getIntExtra(Utile.ACTIVITY_TAG, 0));
        assertEquals("7", started.getStringExtra("room"));
        // With tag 400 the process stays alive.
        assertTrue(!ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void tag600FinishesTheActivitiesAndKillsTheProcess() {
        MobaGameMainActivityWithExtractor activity =
                launch(launcherIntent().putExtra(Utile.ACTIVITY_TAG, 600)).get();

        // With tag 600 the launcher finishes and kills its own process instead of starting
        // anything.
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void parsesDeepLinkExtrasAndPushBundles() throws Exception {
        Bundle analytics = new Bundle();
        analytics.putString("google.c.a.m_l", "label");
        Intent deepLink = launcherIntent().setData(Uri.parse("game://room/7"))
                .putExtra("from", "ad").putExtra("gcm.n.analytics_data", analytics);
        ActivityController<MobaGameMainActivityWithExtractor> controller = launch(deepLink);

        assertEquals("game://room/7", MainContext.getInstance().getDeepLinkUrl());
        // Launch extras are JSON text. The nested analytics bundle's key reads at the top level,
        // beside the plain "from" extra.
        JSONObject extras = new JSONObject(PushNotification.getInstance().getLaunchExtras());
        assertEquals("ad", extras.getString("from"));
        assertEquals("label", extras.getString("google.c.a.m_l"));

        Bundle push = new Bundle();
        push.putString("name", "daily_reward");
        // A later intent carries the click bundle: its "name" becomes the launch notification, and
        // the bundle's key shows up in the launch extras.
        controller.newIntent(launcherIntent().putExtra("NotificationClickReceiver-bundle", push));
        assertEquals("daily_reward", PushNotification.getInstance().getLaunchNotification());
        assertTrue(PushNotification.getInstance().getLaunchExtras().contains("NotificationClickReceiver-bundle"));

        // The engine-start notice only reports a step: the launch extras stay as they were.
        PushNotification.getInstance().setLaunchExtras("before");
        push.putString("name", "unity_engine_report_notice_start_game");
        controller.newIntent(launcherIntent().putExtra("NotificationClickReceiver-bundle", push));
        assertEquals("before", PushNotification.getInstance().getLaunchExtras());
    }
}
