/*
 * Exercises MNotification in several ways. One test builds and posts a notification, then follows
 * its content intent back through the launcher activity to the native click log. Others cover the
 * click receiver's filtering and the one-shot custom layout handlers. Native calls show up as
 * messages logged under the NativeLogin tag, which nativeClicks collects from ShadowLog.
 */
package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reuses the launcher tests' reset, since these tests launch the same activity.
        LauncherTest.freshMainContext();
    }

    private static List<String> nativeClicks() {
        List<String> clicks = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeLogin")) clicks.add(item.msg);
        return clicks;
    }

    @Test
    public void notificationClickReachesNativeCodeThroughTheLauncher() {
        // The channel and title arguments are empty, yet the shown notification still gets the
        // channel id and title checked below.
        Notification built = MNotification.buildNotification(app, "", "open_shop", "", "Energy is full", false, 0, 0);
        int id = MNotification.newNotificationIdIfNeed(0);
        MNotification.notify(app, id, built);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(id);
        assertEquals("mlbb_notification", shown.getChannelId());
        assertEquals("Privotix", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.not, shown.getSmallIcon().getResId());

        // The saved intent inside the PendingIntent is what a tap would send; launching it plays
        // the tap.
        Intent click = shadowOf(shown.contentIntent).getSavedIntent();
        LauncherTest.launch(click);
        // Two seconds of looper time, so any work the click posts for later has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Exactly one click reached native code, carrying its action.
        assertEquals(List.of("nativeOnNotificationClick open_shop"), nativeClicks());

        // Cancelling needs a context, so a freshly launched activity is used. The manager then
        // holds no notifications.
        MNotification.cancel(LauncherTest.launch(LauncherTest.launcherIntent()).get(), id);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void receiverDropsForeignActionsAndEmptyClickActions() {
        MNotification.MNotificationClickHandler receiver = new MNotification.MNotificationClickHandler();
        // The intent action must be this package's name plus .mnch; any other action is ignored.
        receiver.onReceive(app, new Intent("other.mnch").putExtra("m_click_action", "open_shop"));
        // The right action with an empty click action is ignored too.
        receiver.onReceive(app, new Intent(app.getPackageName() + ".mnch").putExtra("m_click_action", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nativeClicks().isEmpty());
    }

    @Test
    public void layoutHandlerRunsOnceAndIsRemoved() {
        int[] runs = {0};
        // Handler 9 counts its runs and sets a text on the views it is given.
        MNotification.putRemoteViewHandler(9, views -> {
            runs[0]++;
            views.setTextViewText(android.R.id.text1, "custom");
        });
        assertNotNull(MNotification.buildNotification(app, "c", "a", "t", "x", true, android.R.layout.simple_list_item_1, 9));
        // A second build with the same id finds no handler, so runs stays at 1.
        MNotification.buildNotification(app, "c", "a", "t", "x", true, android.R.layout.simple_list_item_1, 9);
        assertEquals(1, runs[0]);
        // Using the handler also removed it.
        assertEquals(null, MNotification.getRemoteViewHandler(9));
    }
}
