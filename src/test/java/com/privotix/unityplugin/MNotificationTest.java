package com.privotix.unityplugin;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Notification;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MNotificationTest {
    @Test
    public void emptyTitle() {
        Application app = RuntimeEnvironment.getApplication();
        Notification n = MNotification.buildNotification(app, "", "act", "", "body", false, 0, 0);
        assertEquals("Privotix", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.not, n.getSmallIcon().getResId());
    }
}
