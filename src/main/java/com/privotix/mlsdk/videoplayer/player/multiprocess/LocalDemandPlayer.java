/*
 * Proxies a demand player that lives in another process: the constructor binds through a
 * ServiceConnector, and once connected onServiceReady creates the remote player, attaches
 * mRemoteListener, reapplies the last surface and replays calls queued while no remote player
 * existed. Control calls go through runOrDefer under mLock; sources carry increasing ids, and
 * every remote callback whose id differs from mLatestSourceId is dropped, both on the binder
 * thread and again on the main thread. The synchronous getters read volatile caches fed by the
 * remote listener. Release captures the current remote, asks it to release, and finishRelease runs
 * exactly once, then disconnects and runs the queued completions on the main thread.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;
import com.privotix.mlsdk.videoplayer.player.PlayerReleaseRecovery;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Process-local proxy for a demand player that runs in a separate service
 * process.
 * <p>
 * Calls that occur before the service connection is ready are queued and
 * replayed in order. Release is asynchronous and reports completion through
 * the callbacks passed to {@link #releaseAsync(Runnable)}.
 */
public class LocalDemandPlayer implements IVideoPlayer {

    private static final String TAG = "GMVPReplica.LDP";

    /** Main-thread Handler used to bounce listener callbacks on the UI thread. */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Owns the binding to the player service; finishRelease disconnects it on the main thread.
     */
    private final ServiceConnector mConnector;
    /**
     * Guards mPendingOps, the remote references, the release flags and both completion lists.
     */
    private final Object mLock = new Object();
    /**
     * Work queued while mRemotePlayer is null; onServiceReady replays it in insertion order, and
     * releaseAsync discards it unsent.
     */
    private final List<Runnable> mPendingOps = new ArrayList<>();

    /**
     * Id of the newest accepted source, 0 before any source; binder threads compare callback ids
     * against it, hence volatile.
     */
    private volatile long mLatestSourceId = 0L;
    private EXOPlayer.Listener mListener;
    private IPlayerService mService;
    /**
     * Null until onServiceReady succeeds and again after a disconnect or release; runOrDefer
     * treats non-null as ready.
     */
    private IDemandPlayerWrapper mRemotePlayer;
    /**
     * initWithUrl uses this, not mRemotePlayer, to decide whether a source can be sent now.
     */
    private IDemandPlayerBehaviourWrapper mRemoteBehaviour;
    /**
     * Kept so each newly created remote player is given the latest surface in onServiceReady.
     */
    private volatile Surface mLastSurface;
    /**
     * Set once in releaseAsync and never cleared.
     */
    private volatile boolean mReleased;
    /**
     * Set once by finishRelease; makes every later finishRelease and attemptRelease a no-op.
     */
    private boolean mReleaseCompleted;
    /**
     * Remote captured at release so attemptRelease can be retried through mRetryRelease; cleared
     * when release finishes.
     */
    private IDemandPlayerWrapper mRetiringRemote;
    private final List<Runnable> mReleaseCompletions = new ArrayList<>();
    /**
     * Async surface callbacks still owed a result; removal from this list decides which path
     * delivers each one.
     */
    private final List<SurfaceCallback> mSurfaceCompletions = new ArrayList<>();
    /**
     * A single instance so that track and complete on PlayerReleaseRecovery receive the same
     * reference.
     */
    private final Runnable mRetryRelease = this::attemptRelease;

    // Synchronous getters cannot wait for Binder, so keep the latest snapshot.
    private volatile long mCachedDurationMs = 0;
    /**
     * Updated only by onPositionChanged.
     */
    private volatile long mCachedPositionMs = 0;
    /**
     * Set locally by setVolume, so it holds even before the service connects.
     */
    private volatile float mCachedVolume = 1f;
    private volatile boolean mCachedPlaying = false;

    public LocalDemandPlayer(Context ctx) {
        PlayerReleaseRecovery.onPlayerCreated();
        // The first 8 characters of a UUID string are hex digits; the same id is passed to
        // createDemandPlayer on every connection of this instance.
        String sid = UUID.randomUUID().toString().substring(0, 8);

        mConnector = new ServiceConnector(new ServiceConnector.Callback() {
            @Override public void onConnected(IPlayerService service) {
                // Assigned before onServiceReady, which reads mService under mLock.
                mService = service;
                onServiceReady(sid);
            }

            @Override public void onDisconnected() {
                Log.w(TAG, "Service disconnected unexpectedly");
                synchronized (mLock) {
                    // With both cleared, runOrDefer queues again until the next onConnected
                    // replays the queue.
                    mRemotePlayer = null;
                    mRemoteBehaviour = null;
                }
                // The remote side can no longer answer pending surface requests, so each reports
                // false.
                failSurfaceChanges();
                // A dead remote cannot call onReleased, so a pending release is finished here.
                if (mReleased) {
                    finishRelease();
                    return;
                }
                if (mListener != null) {
                    // The id is captured now and rechecked on the main thread, so the error is
                    // dropped if a newer source or a release came first.
                    final long sourceId = mLatestSourceId;
                    mMainHandler.post(() -> {
                        if (!mReleased && sourceId == mLatestSourceId && mListener != null) {
                            mListener.onStateChanged(
                                    sourceId, EXOPlayer.STATE_ERROR, -1, "player subprocess died");
                        }
                    });
                }
            }
        });
        mConnector.connect(ctx.getApplicationContext());
    }

    @Override
    public void setListener(EXOPlayer.Listener listener) {
        mListener = listener;
    }

    // ---- Connection Helper ----

    private void runOrDefer(Runnable op) {
        // Ops run while holding mLock, so they never overlap onServiceReady's setup or replay;
        // after release they are silently dropped.
        synchronized (mLock) {
            if (mReleased) return;
            if (mRemotePlayer != null) {
                op.run();
            } else {
                mPendingOps.add(op);
            }
        }
    }

    // ---- Content Loading ----

    @Override
    public void initWithUrl(String url) {
        // Advances the id by one without autoplay, e.g. latest 3 gives source 4.
        initWithUrl(url, mLatestSourceId + 1, false);
    }

    /**
     * Sends the source to the remote player, or queues it until the remote
     * player is available. Sources older than the latest one are ignored.
     */
    public void initWithUrl(String url, long sourceId, boolean playWhenReady) {
        final SourceRequest request = new SourceRequest(url, sourceId, playWhenReady);

        final IDemandPlayerBehaviourWrapper behaviour;
        synchronized (mLock) {
            // Older ids are ignored; an equal id is accepted again but keeps the caches.
            if (mReleased || sourceId < mLatestSourceId) return;
            // A new source starts with no duration, position or playback of its own yet.
            if (sourceId != mLatestSourceId) {
                // E.g. latest 4 and a new source 5 zero the caches, while re-sending 5 leaves
                // them.
                mCachedDurationMs = 0;
                mCachedPositionMs = 0;
                mCachedPlaying = false;
            }
            mLatestSourceId = sourceId;
            behaviour = mRemoteBehaviour;
            if (behaviour == null) {
                // The deferred op reads mRemoteBehaviour when replayed, which onServiceReady has
                // set by then.
                mPendingOps.add(new Runnable() {
                    @Override public void run() {
                        sendSource(mRemoteBehaviour, request);
                    }
                });
                return;
            }
        }
        // Sent after leaving mLock so the binder call does not hold it.
        sendSource(behaviour, request);
    }

    private void sendSource(IDemandPlayerBehaviourWrapper behaviour, SourceRequest request) {
        // The id check skips superseded queued requests: if sources 4 and 5 are both queued,
        // replay skips 4 and sends only 5.
        if (behaviour == null || request == null || request.sourceId != mLatestSourceId) {
            return;
        }
        try {
            // A failure is only logged; the listener hears nothing.
            behaviour.setUrl(request.url, request.sourceId, request.playWhenReady);
        } catch (RemoteException e) {
            Log.e(TAG, "setUrl failed", e);
        }
    }

    // ---- Surface ----

    @Override
    public void setSurface(Surface surface) {
        mLastSurface = surface;
        runOrDefer(() -> {
            try {
                // Runs only with mRemotePlayer non-null, either immediately inside runOrDefer or
                // during replay after onServiceReady set it.
                mRemotePlayer.setSurface(surface);
            } catch (RemoteException e) {
                Log.e(TAG, "setSurface failed", e);
            }
        });
    }

    @Override
    public void setSurfaceAsync(Surface surface, final SurfaceCallback callback) {
        synchronized (mLock) {
            // After release the callback still gets an answer, false, on the main thread.
            if (mReleased) {
                mMainHandler.post(() -> callback.onComplete(false));
                return;
            }
            mLastSurface = surface;
            // Registered before the request so a disconnect or release that arrives first can fail
            // it through failSurfaceChanges.
            mSurfaceCompletions.add(callback);
            // mLock is already held here; Java monitors are reentrant, so runOrDefer's own
            // synchronized block does not block.
            runOrDefer(() -> {
                try {
                    mRemotePlayer.setSurfaceAsync(surface,
                            new ISurfaceCallback.Stub() {
                                @Override public void onComplete(boolean success) {
                                    // The reply arrives on a binder thread; finishSurfaceChange
                                    // moves the result to the main thread.
                                    finishSurfaceChange(callback, success);
                                }
                            });
                } catch (RemoteException | RuntimeException e) {
                    Log.e(TAG, "Surface transition request failed", e);
                    finishSurfaceChange(callback, false);
                }
            });
        }
    }

    private void finishSurfaceChange(SurfaceCallback callback, boolean success) {
        synchronized (mLock) {
            // remove returns false when another path already answered, so each callback fires at
            // most once.
            if (!mSurfaceCompletions.remove(callback)) return;
        }
        // mReleased is read when the post runs, so a release in between turns success into false.
        mMainHandler.post(() -> callback.onComplete(success && !mReleased));
    }

    private void failSurfaceChanges() {
        final List<SurfaceCallback> callbacks;
        synchronized (mLock) {
            // Copied and cleared under the lock, then posted outside it.
            callbacks = new ArrayList<>(mSurfaceCompletions);
            mSurfaceCompletions.clear();
        }
        for (SurfaceCallback callback : callbacks) {
            mMainHandler.post(() -> callback.onComplete(false));
        }
    }

    // ---- Playback Control ----

    @Override
    public void play() {
        runOrDefer(() -> {
            try {
                // Like the other control calls, this runs only when mRemotePlayer is set, and
                // onServiceReady sets both remote references together.
                mRemoteBehaviour.play();
            } catch (RemoteException e) {
                Log.e(TAG, "play failed", e);
            }
        });
    }

    @Override
    public void pause() {
        runOrDefer(() -> {
            try {
                mRemoteBehaviour.pause();
            } catch (RemoteException e) {
                Log.e(TAG, "pause failed", e);
            }
        });
    }

    @Override
    public void stop() {
        runOrDefer(() -> {
            try {
                mRemoteBehaviour.stop();
            } catch (RemoteException e) {
                Log.e(TAG, "stop failed", e);
            }
        });
    }

    @Override
    public void seekTo(long positionMs) {
        runOrDefer(() -> {
            try {
                // The remote side takes seconds as a double, e.g. 1500 ms becomes 1.5.
                mRemoteBehaviour.seekTo(positionMs / 1000.0);
            } catch (RemoteException e) {
                Log.e(TAG, "seekTo failed", e);
            }
        });
    }

    // ---- State Queries ----

    @Override
    public void setVolume(float volume) {
        mCachedVolume = volume;
        runOrDefer(() -> {
            try {
                mRemoteBehaviour.setVolume(volume);
            } catch (RemoteException e) {
                Log.e(TAG, "setVolume failed", e);
            }
        });
    }

    @Override
    public float getVolume() {
        return mCachedVolume;
    }

    @Override
    public void setSpeed(float speed) {
        runOrDefer(() -> {
            try {
                mRemoteBehaviour.setSpeed(speed);
            } catch (RemoteException e) {
                Log.e(TAG, "setSpeed failed", e);
            }
        });
    }

    @Override
    public void setLoop(boolean loop) {
        runOrDefer(() -> {
            try {
                mRemoteBehaviour.setLoop(loop);
            } catch (RemoteException e) {
                Log.e(TAG, "setLoop failed", e);
            }
        });
    }

    @Override
    public long getDuration() {
        // 0 until the remote reports a positive duration, and reset to 0 for each new source id.
        return mCachedDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        return mCachedPositionMs;
    }

    @Override
    public boolean isPlaying() {
        return mCachedPlaying;
    }

    // ---- Lifecycle ----

    @Override
    public void release() {
        // Same as releaseAsync with no completion to run.
        releaseAsync(null);
    }

    public void releaseAsync(Runnable completion) {
        synchronized (mLock) {
            // A repeated release only registers its completion: posted at once if release already
            // finished, otherwise queued.
            if (mReleased) {
                if (completion != null) {
                    if (mReleaseCompleted) {
                        mMainHandler.post(completion);
                    } else {
                        mReleaseCompletions.add(completion);
                    }
                }
                return;
            }
            mReleased = true;
            if (completion != null) mReleaseCompletions.add(completion);
            mPendingOps.clear();
            // Kept for attemptRelease; clearing mRemotePlayer stops any further calls reaching it.
            mRetiringRemote = mRemotePlayer;
            PlayerReleaseRecovery.track(mRetryRelease);
            // Clears the listener; queued main-thread callbacks also check mReleased before
            // delivering.
            mListener = null;
            mRemotePlayer = null;
            mRemoteBehaviour = null;
        }

        failSurfaceChanges();
        // Called outside mLock because it makes binder calls.
        attemptRelease();
    }

    private void attemptRelease() {
        final IDemandPlayerWrapper remote;
        synchronized (mLock) {
            if (mReleaseCompleted) return;
            remote = mRetiringRemote;
        }
        // Nothing was ever connected, or the connection dropped, so release completes at once.
        if (remote == null) {
            finishRelease();
            return;
        }
        try {
            // Failure here is only logged so the release request is still sent.
            remote.removeStateListener(mRemoteListener);
        } catch (RemoteException | RuntimeException e) {
            Log.w(TAG, "removeStateListener failed during release", e);
        }
        try {
            // Completion arrives later through mRemoteReleaseCallback.onReleased.
            remote.release(mRemoteReleaseCallback);
        } catch (RemoteException | RuntimeException e) {
            Log.e(TAG, "remote release failed; will retry on player creation", e);
            // With the binder still alive the release stays pending and mRetiringRemote is kept
            // for a retry through mRetryRelease.
            if (!remote.asBinder().isBinderAlive()) {
                // The remote side is dead, so no release callback will arrive.
                finishRelease();
            }
        }
    }

    private void finishRelease() {
        final List<Runnable> ready;
        synchronized (mLock) {
            // Reachable from onReleased, a disconnect, a dead binder or a missing remote; only the
            // first caller proceeds.
            if (mReleaseCompleted) return;
            mReleaseCompleted = true;
            mRetiringRemote = null;
            PlayerReleaseRecovery.complete(mRetryRelease);
            ready = new ArrayList<>(mReleaseCompletions);
            mReleaseCompletions.clear();
        }
        // Disconnects before running the completions, all on the main thread; each completion's
        // exception is caught so the rest still run.
        mMainHandler.post(() -> {
            mConnector.disconnect();
            for (Runnable callback : ready) {
                try {
                    callback.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "release completion failed", e);
                }
            }
        });
    }

    private final IReleaseCallback.Stub mRemoteReleaseCallback = new IReleaseCallback.Stub() {
        @Override
        public void onReleased() {
            finishRelease();
        }
    };

    // ---- Internal ----

    private void onServiceReady(String sid) {
        final List<Runnable> ops;
        synchronized (mLock) {
            // A release before the connection finished means no remote player is created.
            if (mReleased) return;
            try {
                mRemotePlayer = mService.createDemandPlayer(sid);
                mRemoteBehaviour = mRemotePlayer.getDemandBehaviour();
                // The listener is attached before queued ops replay, so a replayed source has a
                // listener for its state callbacks.
                mRemotePlayer.addStateListener(mRemoteListener);

                final Surface surface = mLastSurface;
                // Applies the surface remembered from calls made before the connection.
                if (surface != null) mRemotePlayer.setSurface(surface);

                // Pending ops are taken under the lock and run after setup succeeded.
                ops = new ArrayList<>(mPendingOps);
                mPendingOps.clear();
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceReady failed", e);
                // Cleared so calls keep queueing with the pending ops until the next connection
                // replays them, as after a disconnect.
                mRemotePlayer = null;
                mRemoteBehaviour = null;
                // On failure the pending ops stay queued; the error goes only to the current,
                // unreleased source.
                final long sourceId = mLatestSourceId;
                mMainHandler.post(() -> {
                    if (!mReleased && sourceId == mLatestSourceId && mListener != null) {
                        mListener.onStateChanged(sourceId, EXOPlayer.STATE_ERROR, -1, "player setup failed");
                    }
                });
                return;
            }
        }

        // Each op runs under mLock after rechecking mReleased, so a release part-way stops the
        // remaining replay.
        if (mReleased) return;
        for (Runnable op : ops) {
            synchronized (mLock) {
                if (mReleased) return;
                op.run();
            }
        }
    }

    // ---- Remote Listener ----

    /** Binder state callback from the player subprocess. */
    private final IPlayerStateListenerWrapper.Stub mRemoteListener = new IPlayerStateListenerWrapper.Stub() {
        @Override
        public void onReady(long sourceId, final int width, final int height) {
            // Stale ids are dropped here and checked again on the main thread, since a newer
            // source may be accepted in between.
            if (sourceId != mLatestSourceId) {
                return;
            }
            mMainHandler.post(() -> {
                if (!mReleased && sourceId == mLatestSourceId && mListener != null) {
                    mListener.onReady(sourceId, width, height);
                }
            });
        }

        @Override
        public void onPlayerStateChanged(long sourceId, final int playbackState,
                                         int errCode, final String description) {
            Log.i(TAG, "LDP.onPlayerStateChanged sourceId=" + sourceId
                    + " latest=" + mLatestSourceId + " state=" + playbackState);
            if (sourceId != mLatestSourceId) {
                return;
            }
            // The remote reports seconds, e.g. 12.345 becomes 12345 ms; a non-positive result
            // keeps the previous cached duration.
            if (playbackState == EXOPlayer.STATE_PREPARED || playbackState == EXOPlayer.STATE_PLAYING) {
                final IDemandPlayerBehaviourWrapper behaviour;
                synchronized (mLock) {
                    behaviour = mRemoteBehaviour;
                }
                if (behaviour != null) {
                    try {
                        long durationMs = (long) (behaviour.getDuration() * 1000.0);
                        if (durationMs > 0) {
                            mCachedDurationMs = durationMs;
                        }
                    } catch (RemoteException ignored) {
                    }
                }
            }

            // PLAYING sets the flag, PAUSE, END and ERROR clear it, and other states leave it
            // unchanged.
            if (playbackState == EXOPlayer.STATE_PLAYING) {
                mCachedPlaying = true;
            } else if (playbackState == EXOPlayer.STATE_PAUSE || playbackState == EXOPlayer.STATE_END
                    || playbackState == EXOPlayer.STATE_ERROR) {
                mCachedPlaying = false;
            }
            mMainHandler.post(() -> {
                if (!mReleased && sourceId == mLatestSourceId && mListener != null) {
                    mListener.onStateChanged(sourceId, playbackState, errCode, description);
                }
            });
        }

        @Override
        public void onLoadStateChanged(long sourceId, final int loadState) {
            // Ids that are not the latest are dropped, as in the other callbacks.
            if (sourceId != mLatestSourceId) return;
            mMainHandler.post(() -> {
                if (!mReleased && sourceId == mLatestSourceId && mListener != null) {
                    mListener.onLoadStateChanged(sourceId, loadState);
                }
            });
        }

        @Override
        public void onVideoSizeChanged(long sourceId, final int width, final int height) {
            Log.i(TAG, "LDP.onVideoSizeChanged sourceId=" + sourceId
                    + " latest=" + mLatestSourceId
                    + " " + width + "x" + height);
            if (sourceId != mLatestSourceId) {
                return;
            }
            final IDemandPlayerBehaviourWrapper behaviour;
            synchronized (mLock) {
                behaviour = mRemoteBehaviour;
            }
            if (behaviour != null) {
                try {
                    // Same duration refresh as on PREPARED and PLAYING, here triggered by a size
                    // change.
                    long durationMs = (long) (behaviour.getDuration() * 1000.0);
                    if (durationMs > 0) {
                        mCachedDurationMs = durationMs;
                    }
                } catch (RemoteException ignored) {
                }
            }
            mMainHandler.post(() -> {
                if (!mReleased && sourceId == mLatestSourceId && mListener != null) {
                    mListener.onVideoSizeChanged(sourceId, width, height);
                }
            });
        }

        @Override
        public void onPositionChanged(long sourceId, long currentMs) {
            if (sourceId != mLatestSourceId) return;
            // Only the cache is updated; no listener callback is posted for position.
            mCachedPositionMs = currentMs;
        }
    };

    /** A source URL together with its id and play-when-ready flag. */
    private static final class SourceRequest {
        /**
         * Immutable, so a deferred op sends exactly what the caller passed.
         */
        final String url;
        final long sourceId;
        final boolean playWhenReady;

        SourceRequest(String url, long sourceId, boolean playWhenReady) {
            this.url = url;
            this.sourceId = sourceId;
            this.playWhenReady = playWhenReady;
        }
    }
}
