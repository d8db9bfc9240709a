/*
 * Process-wide registry of release retries, guarded by the PENDING lock: track adds one, complete
 * removes it, and onPlayerCreated posts one main-thread pass that runs each retry still
 * registered. Running a retry does not remove it; only complete does.
 */
package com.privotix.mlsdk.videoplayer.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.LinkedHashSet;

/**
 * 记录尚未完成的播放器释放重试；新播放器创建时在主线程重新执行仍未完成的重试。
 */
public final class PlayerReleaseRecovery {
    /**
     * Insertion order sets the run order, and adding the same Runnable twice keeps one entry.
     */
    private static final LinkedHashSet<Runnable> PENDING = new LinkedHashSet<>();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean sCheckPosted;

    private PlayerReleaseRecovery() {}

    public static void track(Runnable retry) {
        synchronized (PENDING) {
            PENDING.add(retry);
        }
    }

    public static void complete(Runnable retry) {
        synchronized (PENDING) {
            PENDING.remove(retry);
        }
    }

    public static void onPlayerCreated() {
        synchronized (PENDING) {
            // sCheckPosted keeps at most one pass queued; the pass resets it when it snapshots the
            // set.
            if (PENDING.isEmpty() || sCheckPosted) return;
            sCheckPosted = true;
        }
        MAIN.post(() -> {
            final Runnable[] retries;
            synchronized (PENDING) {
                retries = PENDING.toArray(new Runnable[0]);
                sCheckPosted = false;
            }
            for (Runnable retry : retries) {
                synchronized (PENDING) {
                    // Skips retries completed after the snapshot, including by an earlier retry in
                    // this pass.
                    if (!PENDING.contains(retry)) continue;
                }
                // A failing retry is logged, the loop goes on, and the retry stays pending.
                try {
                    retry.run();
                } catch (RuntimeException exception) {
                    Log.e("GMVPReplica.Release", "historical release retry failed", exception);
                }
            }
        });
    }
}
