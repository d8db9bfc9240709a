package com.privotix.mlsdk.videoplayer.player.multiprocess.service;

import android.os.Handler;

import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;
import com.privotix.mlsdk.videoplayer.player.multiprocess.IDemandPlayerBehaviourWrapper;

/**
 * Thread model:
 *   - {@link #setUrl} runs on a binder thread. It snapshots the latest
 *     URL/sourceId/playWhenReady under the enclosing monitor and posts a
 *     reconciliation task to the player thread. {@link #mPendingUrl} and
 *     {@link #mPendingPlayWhenReady} are read and written only under that
 *     monitor, so a task dequeued later still observes the newest values.
 *   - All other methods forward to the player thread via {@code mPlayerHandler}.
 *   - {@link #mIsPlaying} is written on the player thread and read freely from
 *     binder threads.
 *   - {@link #mApplyLatestSource} reads the pending fields on the player thread
 *     under the same monitor, so they come from one setUrl call, and applies
 *     them to the player, which is only ever created on the player thread.
 */
public class DemandBehaviourWrapper extends IDemandPlayerBehaviourWrapper.Stub {

    private final DemandPlayerWrapper mParent;
    private final Handler mPlayerHandler;
    volatile boolean mIsPlaying = false;
    private volatile long mLatestSourceId = 0L;
    private String mPendingUrl;
    private boolean mPendingPlayWhenReady;
    private final Runnable mApplyLatestSource;

    DemandBehaviourWrapper(DemandPlayerWrapper parent, Handler playerHandler) {
        mParent = parent;
        mPlayerHandler = playerHandler;
        // Shared instance so setUrl can cancel a queued apply; when it runs it applies whatever is
        // pending then, not what was pending when it was posted.
        mApplyLatestSource = () -> {
            final long sourceId;
            final String url;
            final boolean playWhenReady;
            // Read under the monitor setUrl holds, so the three values come from the same call.
            synchronized (DemandBehaviourWrapper.this) {
                sourceId = mLatestSourceId;
                url = mPendingUrl;
                playWhenReady = mPendingPlayWhenReady;
            }
            EXOPlayer player = mParent.getExoPlayer();
            // A changed id after these reads means a newer call has landed and reposted this task,
            // which will apply its values.
            if (player == null || url == null || sourceId != mLatestSourceId) {
                return;
            }
            player.initWithUrl(url, sourceId, playWhenReady);
        };
    }

    void updateIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    long getLatestSourceId() {
        return mLatestSourceId;
    }

    @Override
    public synchronized void setUrl(String url, long sourceId, boolean playWhenReady) {
        // Older ids are dropped; an equal id is accepted and replaces the pending URL and flag.
        if (sourceId < mLatestSourceId) {
            return;
        }
        mLatestSourceId = sourceId;
        mPendingUrl = url;
        mPendingPlayWhenReady = playWhenReady;
        // Collapses bursts: three quick calls before the player thread runs yield one initWithUrl
        // with the last values.
        mPlayerHandler.removeCallbacks(mApplyLatestSource);
        mPlayerHandler.post(mApplyLatestSource);
    }

    @Override
    public void play() {
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.play();
        });
    }

    @Override
    public void pause() {
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.pause();
        });
    }

    @Override
    public void stop() {
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.stop();
        });
    }

    @Override
    public boolean isPlaying() {
        return mIsPlaying;
    }

    @Override
    public void setVolume(float volume) {
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.setVolume(volume);
        });
    }

    @Override
    public float getCurrentVolume() {
        // Returns 0 before the player exists on the player thread and after release.
        EXOPlayer player = mParent.getExoPlayer();
        return player != null ? player.getVolume() : 0f;
    }

    @Override
    public void setLoop(boolean loop) {
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.setLoop(loop);
        });
    }

    @Override
    public void seekTo(double seconds) {
        // Truncates toward zero: 2.5 s becomes 2500 ms, 0.0009 s becomes 0 ms.
        long ms = (long) (seconds * 1000.0);
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.seekTo(ms);
        });
    }

    @Override
    public void setSpeed(double speed) {
        mPlayerHandler.post(() -> {
            EXOPlayer player = mParent.getExoPlayer();
            if (player != null) player.setSpeed((float) speed);
        });
    }

    // Synchronous reads are best-effort: they read the player directly from
    // the calling thread instead of going through the player thread.
    @Override
    public double getDuration() {
        EXOPlayer player = mParent.getExoPlayer();
        // Milliseconds to seconds, e.g. 90500 ms becomes 90.5; 0.0 when there is no player.
        return player != null ? player.getDuration() / 1000.0 : 0.0;
    }

    @Override
    public double getTime() {
        EXOPlayer player = mParent.getExoPlayer();
        return player != null ? player.getCurrentPosition() / 1000.0 : 0.0;
    }
}
