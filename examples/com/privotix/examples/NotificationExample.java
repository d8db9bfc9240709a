/*
 * Exercises MNotification's static calls against Robolectric's NotificationManager shadow. Two
 * notifications are built and posted under ids from newNotificationIdIfNeed, and their channel,
 * texts, flags, layout and click action are printed. The second is then cancelled, and the first
 * one's saved content intent starts MobaGameMainActivityWithExtractor. The NativeLogin log lines
 * written while the looper runs are what the native side received.
 */
package com.privotix.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.privotix.unityplugin.MNotification;
import com.privotix.unityplugin.MobaGameMainActivityWithExtractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The calls the Unity side makes for local notifications, in Robolectric: two notifications, one
 * cancelled, then a click on the other, which reaches the game's native code.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationExample {
    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        int plain = MNotification.newNotificationIdIfNeed(0);
        MNotification.notify(app, plain,
                MNotification.buildNotification(app, "", "open_shop", "", "Your energy is full", false, 0, 0));
        // Registered before the build that passes 1 as its last argument; simple_list_item_1 has a
        // text1 view for the handler to fill.
        MNotification.putRemoteViewHandler(1, views -> views.setTextViewText(android.R.id.text1, "Event starts now"));
        int custom = MNotification.newNotificationIdIfNeed(0);
        MNotification.notify(app, custom, MNotification.buildNotification(app, "events", "open_event", "Event",
                "Starts now", true, android.R.layout.simple_list_item_1, 1));

        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // getSavedIntent reads back the intent inside the content PendingIntent, and its
            // m_click_action extra is printed.
            System.out.println("channel " + n.getChannelId() + ", title " + n.extras.getString(Notification.EXTRA_TITLE)
                    + ", text " + n.extras.getString(Notification.EXTRA_TEXT)
                    + ", ongoing " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    + ", custom layout " + (n.contentView != null)
                    + ", click " + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("m_click_action"));
        }
        // Taken before the cancel so its content intent is at hand for the click.
        Notification first = shadowOf(manager).getNotification(plain);
        // The activity is only built, not set up; it serves as the Context for the cancel.
        MNotification.cancel(Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class).get(), custom);
        System.out.println("after cancel: " + shadowOf(manager).size() + " shown, id " + plain);

        Robolectric.buildActivity(MobaGameMainActivityWithExtractor.class,
                shadowOf(first.contentIntent).getSavedIntent()).setup();
        // Two seconds of looper time for the launch and the work it posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeLogin")) {
            System.out.println("native code got: " + item.msg);
        }
    }
}
