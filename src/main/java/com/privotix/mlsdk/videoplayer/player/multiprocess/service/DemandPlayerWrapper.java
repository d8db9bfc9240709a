package com.privotix.mlsdk.videoplayer.player.multiprocess.service;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.privotix.mlsdk.videoplayer.player.PlayerReleaseRecovery;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;
import com.privotix.mlsdk.videoplayer.player.multiprocess.IDemandPlayerBehaviourWrapper;
import com.privotix.mlsdk.videoplayer.player.multiprocess.IDemandPlayerWrapper;
import com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper;
import com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback;
import com.privotix.mlsdk.videoplayer.player.multiprocess.ISurfaceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Service-side binder for one demand player. The player is created, driven and released only on
 * the shared player thread; binder threads post to it, and only setSurface(null) waits for it.
 */
public class DemandPlayerWrapper extends IDemandPlayerWrapper.Stub {

    private static final String TAG = "GMVPReplica.DPW";

    /** Cadence at which the player thread samples the player's position and
     *  pushes it to listeners. Nothing is dispatched when neither the source
     *  nor the position changed. */
    private static final long POSITION_PUSH_INTERVAL_MS = 250L;

    /** Single process-wide background thread shared by every demand player.
     *  It is never quit. */
    private static final Handler sPlayerHandler = createPlayerHandler();

    private static Handler createPlayerHandler() {
        HandlerThread thread = new HandlerThread("GMVP-ExoPlayer");
        // start() must come first: getLooper() returns null for a thread that was never started,
        // and otherwise blocks until its looper exists.
        thread.start();
        return new Handler(thread.getLooper());
    }

    /** Shared zero-length array used as {@link #mListenerSnapshot} when there
     *  are no listeners. */
    private static final IPlayerStateListenerWrapper[] NO_LISTENERS = new IPlayerStateListenerWrapper[0];

    /**
     * Field initializers run before the constructor body, so mBehaviour receives a non-null
     * handler.
     */
    final Handler mPlayerHandler = sPlayerHandler;
    private final DemandBehaviourWrapper mBehaviour;
    private EXOPlayer mExoPlayer;
    private Surface mAppliedSurface;

    /** Set when {@link #release} runs so in-flight calls and queued callbacks
     *  can detect that work is no longer valid against a torn-down player.
     *  Volatile so it is immediately visible to every calling thread. */
    private volatile boolean mReleaseRequested;

    /** Registered listeners, cleared on {@link #release}.
     *
     *  {@link #mListenerSnapshot} mirrors the list as an immutable array, so
     *  the per-event dispatch path can iterate without allocating a new array
     *  each call. Mutations of {@link #mListeners} on the binder thread fence
     *  the snapshot publish with a release-store on the volatile field, and
     *  the player thread acquire-loads through {@link #snapshot()}. */
    private final List<IPlayerStateListenerWrapper> mListeners = new ArrayList<>();

    /** Immutable snapshot of {@link #mListeners}, rebuilt on every mutation. The
     *  volatile write happens after the list mutation on the binder thread;
     *  readers on the player thread see a fully-baked array. */
    private volatile IPlayerStateListenerWrapper[] mListenerSnapshot = NO_LISTENERS;
    private final List<IReleaseCallback> mReleaseCallbacks = new ArrayList<>();
    private final Runnable mReleaseOnPlayerThread = this::releaseOnPlayerThread;
    /** Posts the release to the player thread. Tracked by
     *  {@link PlayerReleaseRecovery} until a release attempt succeeds. */
    private final Runnable mRetryRelease = () -> mPlayerHandler.post(mReleaseOnPlayerThread);

    /** Sentinel values for {@link #mLastPushedSourceId} / {@link #mLastPushedPositionMs}
     *  force the first runnable invocation to push, regardless of where the
     *  player starts. */
    private long mLastPushedSourceId = Long.MIN_VALUE;
    private long mLastPushedPositionMs = Long.MIN_VALUE;

    private final Runnable mPositionPush = new Runnable() {
        @Override
        public void run() {
            // Once released or without a player the loop ends by not reposting; removeCallbacks in
            // release cannot stop a run already in progress.
            if (mReleaseRequested || mExoPlayer == null) return;
            long sourceId = mBehaviour.getLatestSourceId();
            long posMs = mExoPlayer.getCurrentPosition();
            // A paused player on an unchanged source dispatches nothing; a new source id
            // dispatches even at the same position.
            if (sourceId != mLastPushedSourceId || posMs != mLastPushedPositionMs) {
                mLastPushedSourceId = sourceId;
                mLastPushedPositionMs = posMs;
                dispatch_onPositionChanged(sourceId, posMs);
            }
            mPlayerHandler.postDelayed(this, POSITION_PUSH_INTERVAL_MS);
        }
    };

    DemandPlayerWrapper(Context context, String packageName) {
        mBehaviour = new DemandBehaviourWrapper(this, mPlayerHandler);

        // If release is requested before this task runs, no player is created and the position
        // push is never scheduled.
        mPlayerHandler.post(() -> {
            if (mReleaseRequested) return;
            mExoPlayer = new EXOPlayer(context.getApplicationContext(), mPlayerHandler.getLooper());
            mExoPlayer.setListener(new EXOPlayer.Listener() {
                @Override
                public void onReady(long sourceId, int width, int height) {
                    mBehaviour.updateIsPlaying(false);
                    dispatch_onReady(sourceId, width, height);
                }

                @Override
                public void onStateChanged(long sourceId, int state, int code, String error) {
                    // Playing marks playback as running; pause, end and error mark it as stopped.
                    if (state == EXOPlayer.STATE_PLAYING) {
                        mBehaviour.updateIsPlaying(true);
                    } else if (state == EXOPlayer.STATE_PAUSE
                            || state == EXOPlayer.STATE_END
                            || state == EXOPlayer.STATE_ERROR) {
                        mBehaviour.updateIsPlaying(false);
                    }
                    dispatch_onPlayerStateChanged(sourceId, state, code,
                            error != null ? error : "");
                }

                @Override
                public void onLoadStateChanged(long sourceId, int loadState) {
                    dispatch_onLoadStateChanged(sourceId, loadState);
                }

                @Override
                public void onVideoSizeChanged(long sourceId, int width, int height) {
                    dispatch_onVideoSizeChanged(sourceId, width, height);
                }
            });
            // Start the periodic position push to listeners.
            mPlayerHandler.postDelayed(mPositionPush, POSITION_PUSH_INTERVAL_MS);
        });
    }

    /**
     * Written only on the player thread; reads from other threads may see a stale value.
     */
    EXOPlayer getExoPlayer() {
        return mExoPlayer;
    }

    /** Returns the single behaviour instance bound to this wrapper. */
    @Override
    public IDemandPlayerBehaviourWrapper getDemandBehaviour() {
        return mBehaviour;
    }

    private static final long RUN_ON_PLAYER_THREAD_TIMEOUT_MS = 1500L;

    private void runOnPlayerThreadSync(Runnable task) {
        // Running inline on the player thread avoids waiting on a latch that only this same thread
        // could count down.
        if (Looper.myLooper() == mPlayerHandler.getLooper()) {
            task.run();
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        mPlayerHandler.post(() -> {
            try {
                task.run();
            } finally {
                latch.countDown();
            }
        });
        try {
            // On timeout the caller proceeds anyway; the task stays queued and may still run
            // later.
            if (!latch.await(RUN_ON_PLAYER_THREAD_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                Log.w(TAG, "runOnPlayerThreadSync timed out after " + RUN_ON_PLAYER_THREAD_TIMEOUT_MS + "ms");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            Log.w(TAG, "runOnPlayerThreadSync interrupted", ex);
        }
    }

    @Override
    public void setSurface(Surface surface) {
        // null is a clear: always run synchronously to avoid racing teardown.
        if (surface == null) {
            runOnPlayerThreadSync(() -> {
                if (mExoPlayer != null) mExoPlayer.setSurface(null);
                releaseAppliedSurface();
            });
            return;
        }
        // Non-null: applied asynchronously on the player thread. If
        // post-release, we don't take ownership of the incoming surface, so we
        // release it here.
        mPlayerHandler.post(() -> {
            // The applied surface is released by the release path, so it is skipped here to avoid
            // releasing it twice.
            if (mReleaseRequested) {
                if (surface != mAppliedSurface) surface.release();
                return;
            }
            if (mExoPlayer != null) mExoPlayer.setSurface(surface);
            // The old surface is released only after the player has switched to the new one.
            if (mAppliedSurface != null && mAppliedSurface != surface) {
                mAppliedSurface.release();
            }
            mAppliedSurface = surface;
        });
    }

    @Override
    public void setSurfaceAsync(Surface surface, ISurfaceCallback callback) {
        mPlayerHandler.post(() -> {
            if (mReleaseRequested || mExoPlayer == null) {
                if (surface != null && surface != mAppliedSurface) surface.release();
                notifySurfaceResult(callback, false);
                return;
            }
            mExoPlayer.setSurfaceAsync(surface, ok -> {
                if (ok) {
                    // A successful null surface also releases the previous one, leaving
                    // mAppliedSurface null.
                    if (mAppliedSurface != surface) releaseAppliedSurface();
                    mAppliedSurface = surface;
                } else if (surface != null && surface != mAppliedSurface) {
                    surface.release();
                }
                notifySurfaceResult(callback, ok);
            });
        });
    }

    private void notifySurfaceResult(ISurfaceCallback callback, boolean ok) {
        if (callback == null) {
            return;
        }
        try {
            callback.onComplete(ok);
        } catch (RemoteException e) {
            Log.w(TAG, "Surface completion failed", e);
        }
    }

    private void releaseAppliedSurface() {
        if (mAppliedSurface != null) {
            mAppliedSurface.release();
            mAppliedSurface = null;
        }
    }

    @Override
    public void addStateListener(IPlayerStateListenerWrapper listener) {
        synchronized (mListeners) {
            // Checked under the lock release uses to clear the list, so a listener racing release
            // is either cleared or rejected.
            if (mReleaseRequested) return;
            // Duplicates are ignored, so each listener receives each event once. Compared by binder,
            // since each call from another process brings a new proxy for the same listener.
            if (indexOfListener(listener) < 0) {
                mListeners.add(listener);
                mListenerSnapshot = mListeners.toArray(new IPlayerStateListenerWrapper[mListeners.size()]);
            }
        }
    }

    @Override
    public void removeStateListener(IPlayerStateListenerWrapper listener) {
        synchronized (mListeners) {
            // The snapshot is rebuilt only when something was removed; an empty list reuses
            // NO_LISTENERS.
            int index = indexOfListener(listener);
            if (index >= 0) {
                mListeners.remove(index);
                mListenerSnapshot = mListeners.isEmpty()
                        ? NO_LISTENERS
                        : mListeners.toArray(new IPlayerStateListenerWrapper[mListeners.size()]);
            }
        }
    }

    /** Position of the listener with the same binder, or -1; called under the mListeners lock. */
    private int indexOfListener(IPlayerStateListenerWrapper listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            if (mListeners.get(i).asBinder() == listener.asBinder()) return i;
        }
        return -1;
    }

    @Override
    public void release(IReleaseCallback callback) {
        // Set first so tasks already queued on the player thread see it and bail out.
        mReleaseRequested = true;
        // Stop the position push before the player is released.
        mPlayerHandler.removeCallbacks(mPositionPush);
        synchronized (mListeners) {
            mListeners.clear();
            mListenerSnapshot = NO_LISTENERS;
        }
        synchronized (mReleaseCallbacks) {
            if (callback != null) {
                boolean alreadyQueued = false;
                for (IReleaseCallback queued : mReleaseCallbacks) {
                    // Compared by binder, so the same client callback passed twice gets one
                    // onReleased.
                    if (queued.asBinder().equals(callback.asBinder())) {
                        alreadyQueued = true;
                        break;
                    }
                }
                if (!alreadyQueued) mReleaseCallbacks.add(callback);
            }
        }
        // Tell the recovery tracker we own this work, then run it once inline.
        PlayerReleaseRecovery.track(mRetryRelease);
        mRetryRelease.run();
    }

    /** Runs on the player thread via {@link #mRetryRelease}. On failure it
     *  returns early, leaving the work tracked by {@link PlayerReleaseRecovery}
     *  so it can be retried. Only commits the completion path on success. */
    private void releaseOnPlayerThread() {
        // Repeated release calls post repeatedly; later runs find no player and just flush any
        // queued callbacks.
        try {
            if (mExoPlayer != null) {
                mExoPlayer.release();
                mExoPlayer = null;
            }
            releaseAppliedSurface();
        } catch (RuntimeException ex) {
            Log.e(TAG, "decoder release failed; will retry on player creation", ex);
            // Callbacks stay queued and the work stays tracked, so a later retry can still deliver
            // them.
            return;
        }
        List<IReleaseCallback> snapshot;
        // Callbacks are copied and cleared under the lock, then invoked outside it so binder calls
        // never hold it.
        synchronized (mReleaseCallbacks) {
            snapshot = new ArrayList<>(mReleaseCallbacks);
            mReleaseCallbacks.clear();
        }
        PlayerReleaseRecovery.complete(mRetryRelease);
        for (IReleaseCallback cb : snapshot) {
            try {
                cb.onReleased();
            } catch (RemoteException ex) {
                Log.w(TAG, "release callback failed", ex);
            }
        }
    }

    /**
     * Each dispatch catches RemoteException per listener, so one dead listener does not stop
     * delivery to the rest.
     */
    private void dispatch_onReady(long sourceId, int width, int height) {
        for (IPlayerStateListenerWrapper listener : snapshot()) {
            try { listener.onReady(sourceId, width, height); }
            catch (RemoteException e) { Log.w(TAG, "onReady dispatch failed", e); }
        }
    }

    private void dispatch_onPlayerStateChanged(long sourceId, int state, int code, String error) {
        for (IPlayerStateListenerWrapper listener : snapshot()) {
            try { listener.onPlayerStateChanged(sourceId, state, code, error); }
            catch (RemoteException e) { Log.w(TAG, "onPlayerStateChanged dispatch failed", e); }
        }
    }

    private void dispatch_onLoadStateChanged(long sourceId, int loadState) {
        for (IPlayerStateListenerWrapper listener : snapshot()) {
            try { listener.onLoadStateChanged(sourceId, loadState); }
            catch (RemoteException e) { Log.w(TAG, "onLoadStateChanged dispatch failed", e); }
        }
    }

    private void dispatch_onVideoSizeChanged(long sourceId, int width, int height) {
        for (IPlayerStateListenerWrapper listener : snapshot()) {
            try { listener.onVideoSizeChanged(sourceId, width, height); }
            catch (RemoteException e) { Log.w(TAG, "onVideoSizeChanged dispatch failed", e); }
        }
    }

    private void dispatch_onPositionChanged(long sourceId, long positionMs) {
        for (IPlayerStateListenerWrapper listener : snapshot()) {
            try { listener.onPositionChanged(sourceId, positionMs); }
            catch (RemoteException e) { Log.w(TAG, "onPositionChanged dispatch failed", e); }
        }
    }

    /** Returns the current listener snapshot. Single volatile read, no
     *  allocation — the snapshot is replaced wholesale by
     *  {@link #addStateListener} / {@link #removeStateListener}, so this
     *  read sees a fully-baked array. */
    private IPlayerStateListenerWrapper[] snapshot() {
        return mListenerSnapshot;
    }

}
