package com.privotix.unityplugin;

import com.moonton.sdk.SDKReportClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The one channel the launcher's reports leave by. Each report is sent on a background thread
 * through SDKReportClient; IsRunning tells whether any send is still under way, so the app can
 * wait for it before it ends.
 */
public class SDKCommonReport {
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static final AtomicInteger RUNNING = new AtomicInteger();

    public static boolean IsRunning() {
        return RUNNING.get() > 0;
    }

    public static void Send(final String event, final String data) {
        RUNNING.incrementAndGet();
        SENDER.execute(() -> {
            try {
                SDKReportClient.SendReport(event, data);
            } finally {
                RUNNING.decrementAndGet();
            }
        });
    }
}
