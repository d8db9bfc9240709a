package com.privotix.mlsdk.videoplayer.player.exoplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.trackselection.TrackSelectionParameters;
import com.google.android.exoplayer2.video.VideoSize;
import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;
import com.privotix.mlsdk.videoplayer.player.PlayerReleaseRecovery;

import java.util.concurrent.atomic.AtomicLong;

/**
 * ExoPlayer wrapped as an {@link IVideoPlayer}.
 *
 * <p>A player is driven from the looper passed to the constructor. Playback, pause and
 * completion are reported from {@link Player.Listener} callbacks fired on that looper,
 * filtered by a source generation so callbacks from a previous source are ignored. The
 * position poll runs only while playing. {@link #release()} detaches the surface (guarded
 * against a throwing detach), releases the player and logs when the release blocked.
 */
public class EXOPlayer implements IVideoPlayer {

    private static final String TAG = "GMVPReplica.EXOPlayer";

    /** Wall-clock poll cadence for the playback-position report. */
    private static final long POSITION_POLL_MS = 250L;

    /**
     * Load-control buffer durations in milliseconds. Buffering holds between 15 s and 30 s of
     * media. Playback starts once 2.5 s is buffered, or 5 s after a rebuffer. The target buffer in
     * buildPlayer() is 20 * 1024 * 1024 = 20,971,520 bytes.
     */
    private static final int MIN_BUFFER_MS = 15_000;
    private static final int MAX_BUFFER_MS = 30_000;
    private static final int BUFFER_FOR_PLAYBACK_MS = 2_500;
    private static final int BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5_000;

    /**
     * Values passed as state to Listener.onStateChanged.
     */
    public static final int STATE_PREPARED = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_END = 4;
    public static final int STATE_ERROR = 5;
    public static final int STATE_DECODER_FIRST_FRAME = 8;

    /**
     * LOADING is reported on engine BUFFERING, and IDLE on every engine READY.
     */
    public static final int LOAD_STATE_IDLE = 0;
    public static final int LOAD_STATE_LOADING = 1;

    /**
     * Every callback carries the id its source was installed with and arrives on the player's
     * looper. None arrives after release(), which clears the listener.
     */
    public interface Listener {
        void onVideoSizeChanged(long sourceId, int width, int height);

        void onStateChanged(long sourceId, int state, int errCode, String errMsg);

        void onLoadStateChanged(long sourceId, int loadState);

        void onReady(long sourceId, int videoWidth, int videoHeight);
    }

    private final Context mContext;
    private final Handler mHandler;
    private final Looper mLooper;

    private ExoPlayer mPlayer;
    private Listener mListener;
    private Player.Listener mPlayerListener;

    private Surface mSurface;

    /**
     * These fields are written on the looper and volatile so getters on other threads see the
     * latest write.
     */
    private volatile long mDurationMs = 0;

    private volatile long mPositionMs = 0;

    private volatile float mVolume = 1.0f;

    private volatile int mVideoWidth = 0;
    private volatile int mVideoHeight = 0;
    /**
     * False until the first READY of the current install. It makes onReady and STATE_PREPARED fire
     * once per install.
     */
    private boolean mPrepared = false;

    /** Current source generation; a listener whose id differs is stale and ignored. */
    private volatile long mSourceGeneration = 0;

    /** A monotonic counter backing {@link IVideoPlayer#initWithUrl(String)}. */
    private final AtomicLong mGeneratedSourceId = new AtomicLong(0);

    /** Whether a surface is currently IN the pipeline. */
    private boolean mSurfaceAttached = false;

    /**
     * Cached so installSource() can reapply them to a rebuilt engine.
     */
    private float mSpeed = 1.0f;
    private boolean mLoop = false;

    /**
     * Replayed by the decoder-init retry, which does not go through initWithUrl().
     */
    private String mLastUrl;
    private boolean mLastPlayWhenReady;
    private int mDecoderInitRetries = 0;
    /**
     * Three retries 250 ms apart, so one source is installed at most four times before STATE_ERROR
     * is reported.
     */
    private static final int MAX_DECODER_INIT_RETRIES = 3;
    private static final long DECODER_INIT_RETRY_MS = 250L;

    private final Runnable mPositionPoll = new Runnable() {
        @Override
        public void run() {
            // Ends the chain once playback stops or the engine is released.
            // onIsPlayingChanged(true) starts it again.
            if (mPlayer == null || !mPlayer.isPlaying()) {
                return;
            }
            mPositionMs = mPlayer.getCurrentPosition();
            mHandler.postDelayed(this, POSITION_POLL_MS);
        }
    };

    public EXOPlayer(Context context) {
        this(context, Looper.getMainLooper());
    }

    /**
     * Create a player pinned to {@code looper}. Construct on, drive from, and
     * {@link #release()} on that looper.
     */
    public EXOPlayer(Context context, Looper looper) {
        // Keeps only the application context, so the player holds no shorter-lived Context.
        mContext = context.getApplicationContext();
        mLooper = looper;
        // Poll and retry runnables run on the same looper as the engine callbacks, so the plain
        // fields they share are touched from one thread.
        mHandler = new Handler(mLooper);
        mPlayer = buildPlayer();
    }

    private ExoPlayer buildPlayer() {
        // Runs on every engine build, including the lazy rebuild in installSource().
        PlayerReleaseRecovery.onPlayerCreated();
        // The renderers factory normalises the AVC SPS level_idc (see NormalizingRenderersFactory).
        final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(MIN_BUFFER_MS, MAX_BUFFER_MS, BUFFER_FOR_PLAYBACK_MS,
                        BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS)
                .setTargetBufferBytes(20 * 1024 * 1024)
                .build();
        // setLooper makes mLooper the thread for engine calls and listener callbacks.
        return new ExoPlayer.Builder(mContext, new NormalizingRenderersFactory(mContext))
                .setLooper(mLooper)
                .setLoadControl(loadControl)
                .build();
    }

    @Override
    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Generated ids start at 1, so the first install already differs from the initial generation
     * 0.
     */
    @Override
    public void initWithUrl(String url) {
        // A fresh monotonic id per install so successive sources never share a generation.
        initWithUrl(url, mGeneratedSourceId.incrementAndGet(), false);
    }

    /**
     * Install a fresh playable source and bind every {@link Player.Listener} callback
     * to {@code sourceId}; callbacks toward a stale id become no-ops.
     *
     * <p>When {@link #mPlayer} is {@code null} the engine is rebuilt via
     * {@link #buildPlayer()}.
     */
    public void initWithUrl(String url, long sourceId, boolean playWhenReady) {
        Log.i("GMVPReplica.EXO", "initWithUrl sourceId=" + sourceId
                + " playWhenReady=" + playWhenReady + " url=" + url);
        // Record the last installed source so the decoder-init retry path has something to replay.
        mLastUrl = url;
        mLastPlayWhenReady = playWhenReady;
        // Reset the retry counter on every fresh source install; the retry budget
        // bounds a SINGLE source's failure loop, not the lifetime of the engine instance.
        mDecoderInitRetries = 0;
        // The retry path calls installSource() directly, so it keeps the counter just reset here.
        installSource(url, sourceId, playWhenReady);
    }

    /**
     * Re-bind {@code sourceId} to the listener and configure the engine for a
     * new source. {@link #mPlayer} is lazily rebuilt when it was released.
     */
    private void installSource(String url, long sourceId, boolean playWhenReady) {
        // Rebuild after release(). The new engine has no surface until the check below attaches
        // one.
        if (mPlayer == null) {
            mPlayer = buildPlayer();
        }
        if (mPlayerListener != null) {
            // A previous source's listener is still attached (or this is the retry path).
            try {
                mPlayer.removeListener(mPlayerListener);
            } catch (RuntimeException e) {
                Log.w("GMVPReplica.EXO", "remove listener during install failed", e);
            }
            mPlayerListener = null;
        }
        // Set before the listener is added and before prepare(), so the first callbacks of this
        // source pass the id check. A retry passes the same id and keeps it.
        mSourceGeneration = sourceId;
        mPlayerListener = createPlayerListener(sourceId);
        mPlayer.addListener(mPlayerListener);
        // Getters report 0 until the new source reports real values.
        mPrepared = false;
        mDurationMs = 0;
        mPositionMs = 0;
        mVideoWidth = 0;
        mVideoHeight = 0;
        // Attaches a surface stored while no engine existed. release() nulls mSurface, so a
        // released surface is never re-attached here.
        if (mSurface != null && !mSurfaceAttached) {
            mPlayer.setVideoSurface(mSurface);
            mSurfaceAttached = true;
        }
        // Reapplies cached volume, speed and loop so a rebuilt engine keeps the caller's settings.
        mPlayer.setVolume(mVolume);
        mPlayer.setPlaybackSpeed(mSpeed);
        mPlayer.setRepeatMode(mLoop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        // Set before prepare(), so with true playback starts by itself once the source is ready.
        mPlayer.setPlayWhenReady(playWhenReady);
        mPlayer.setMediaItem(MediaItem.fromUri(normalizeAssetUri(url)));
        mPlayer.prepare();
    }

    /**
     * Map an APK-asset resource URL to an ExoPlayer-resolvable form.
     *
     * <p>A {@code jar:…!/assets/...} URL is rewritten to a {@code file:///android_asset/...}
     * URI keeping the path after {@code !/assets/}. Other URLs are parsed unchanged;
     * {@code null} yields {@code null}.
     */
    private static Uri normalizeAssetUri(String url) {
        if (url == null) {
            return null;
        }
        final int divider = url.indexOf("!/assets/");
        if (url.startsWith("jar:") && divider >= 0) {
            final String path = url.substring(divider + "!/assets/".length());
            return Uri.parse("file:///android_asset/" + path);
        }
        return Uri.parse(url);
    }

    @Override
    public void setSurface(Surface surface) {
        // Stored even with no engine, so the next installSource() attaches it. Passing null
        // detaches.
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setVideoSurface(surface);
            mSurfaceAttached = (surface != null);
        }
    }

    @Override
    public void setSurfaceAsync(Surface surface, SurfaceCallback callback) {
        // The callback runs exactly once, synchronously on the calling thread. It gets false when
        // no engine exists, the transition throws, or the engine holds an error.
        boolean ok = false;
        try {
            if (mPlayer != null) {
                // Same as setSurface(), then report false if the engine is in an error state.
                setSurface(surface);
                ok = (mPlayer.getPlayerError() == null);
            }
            // mPlayer == null means the engine was released: report ok=false.
        } catch (RuntimeException e) {
            Log.e(TAG, "Surface transition failed", e);
        }
        callback.onComplete(ok);
    }

    @Override
    public void play() {
        if (mPlayer == null) {
            return;
        }
        // Restart from the beginning when the source has already played out.
        if (mPlayer.getPlaybackState() == Player.STATE_ENDED) {
            mPlayer.seekTo(0);
        }
        mPlayer.play();
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    @Override
    public void stop() {
        if (mPlayer != null) {
            mPlayer.stop();
        }
    }

    @Override
    public void seekTo(long ms) {
        if (mPlayer != null) {
            mPlayer.seekTo(ms);
        }
    }

    @Override
    public void setVolume(float volume) {
        // Clamped to [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0. The clamped value is what
        // getVolume() returns and what installSource() reapplies.
        mVolume = Math.max(0f, Math.min(1f, volume));
        if (mPlayer != null) {
            mPlayer.setVolume(mVolume);
        }
    }

    @Override
    public float getVolume() {
        return mVolume;
    }

    @Override
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mPlayer != null) {
            mPlayer.setPlaybackSpeed(speed);
        }
    }

    @Override
    public void setLoop(boolean loop) {
        mLoop = loop;
        if (mPlayer != null) {
            mPlayer.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
        }
    }

    @Override
    public long getDuration() {
        // Returns 0 until a state change of the current source reports a duration. C.TIME_UNSET is
        // also mapped to 0.
        return mDurationMs;
    }

    @Override
    public long getCurrentPosition() {
        // Cached, not read live. It is refreshed every 250 ms while playing and on each play/pause
        // transition, and reset to 0 by installSource().
        return mPositionMs;
    }

    /** Current video width in pixels (the cached last reported value). */
    public int getVideoWidth() {
        return mVideoWidth;
    }

    /** Current video height in pixels (the cached last reported value). */
    public int getVideoHeight() {
        return mVideoHeight;
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public void release() {
        Log.i("GMVPReplica.EXO", "release() enter");
        if (mPlayer == null) {
            // Already released; a second release() is a no-op.
            return;
        }
        // Invalidate first so a decoder callback landing during release becomes a no-op.
        mSourceGeneration++;
        // From here on no client callback is delivered. Clearing mSurface stops a rebuild after
        // release() from attaching this surface.
        mListener = null;
        mSurface = null;
        // t0 to t1 times the surface detach, and t1 to t2 times the engine release.
        final long tRelease0 = SystemClock.elapsedRealtime();
        final ExoPlayer p = mPlayer;
        // Detach can throw if the decoder died under it; guard it so the release still runs.
        try {
            p.setVideoSurface(null);
        } catch (RuntimeException e) {
            Log.w("GMVPReplica.EXO", "detach during release failed", e);
        }
        final long tRelease1 = SystemClock.elapsedRealtime();
        mSurfaceAttached = false;
        p.release();
        final long tRelease2 = SystemClock.elapsedRealtime();
        final long releaseElapsedMs = tRelease2 - tRelease0;
        // Example: a 30 ms detach plus a 250 ms release is 280 ms and logs a warning. 200 ms or
        // less logs nothing.
        if (releaseElapsedMs > 200) {
            Log.w(TAG, "release() blocked " + releaseElapsedMs + "ms (detach="
                    + (tRelease1 - tRelease0) + " release=" + (tRelease2 - tRelease1) + ")"
                    + "; playback thread was unresponsive, the decoder may still hold the Surface");
        }
        // Cleared last, so a later initWithUrl() finds mPlayer null and builds a new engine.
        // Pending poll and retry runnables then find a null engine or a stale generation and
        // return.
        mPlayerListener = null;
        mPlayer = null;
    }

    private Player.Listener createPlayerListener(final long sourceId) {
        return new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int playbackState) {
                Log.i("GMVPReplica.EXO", "onPlaybackStateChanged state=" + playbackState
                        + " sourceId=" + sourceId + " gen=" + mSourceGeneration);
                // A null engine means it was released. A different id means a newer install or a
                // release bumped the generation.
                if (mPlayer == null || sourceId != mSourceGeneration) {
                    return;
                }
                // Duration is refreshed on every state change of the current source.
                final long d = mPlayer.getDuration();
                mDurationMs = d == C.TIME_UNSET ? 0 : d;
                switch (playbackState) {
                    case Player.STATE_READY:
                        // READY can occur again after buffering. The IDLE load state is reported
                        // each time, but onReady and STATE_PREPARED only on the first READY of
                        // this install. onReady carries the cached size, which is 0x0 if no size
                        // has been reported yet.
                        if (mListener != null) {
                            mListener.onLoadStateChanged(sourceId, LOAD_STATE_IDLE);
                            if (!mPrepared) {
                                mPrepared = true;
                                mListener.onReady(sourceId, mVideoWidth, mVideoHeight);
                                mListener.onStateChanged(sourceId, STATE_PREPARED, 0, "");
                            }
                        }
                        break;
                    case Player.STATE_BUFFERING:
                        if (mListener != null) {
                            mListener.onLoadStateChanged(sourceId, LOAD_STATE_LOADING);
                        }
                        break;
                    case Player.STATE_ENDED:
                        if (mListener != null) {
                            mListener.onStateChanged(sourceId, STATE_END, 0, "");
                        }
                        break;
                    case Player.STATE_IDLE:
                    default:
                        break;
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                if (sourceId != mSourceGeneration) {
                    return;
                }
                if (mPlayer != null) {
                    mPositionMs = mPlayer.getCurrentPosition();
                }
                if (mListener != null) {
                    mListener.onStateChanged(sourceId, isPlaying ? STATE_PLAYING : STATE_PAUSE, 0, "");
                }
                // Only started here. The poll stops itself when playback stops, so the false
                // branch needs no cancel.
                if (isPlaying) {
                    startPositionPoll();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                if (sourceId != mSourceGeneration) {
                    return;
                }
                Log.e(TAG, "ExoPlayer error: " + error.getMessage(), error);
                final Throwable cause = error.getCause();
                final boolean isDecoderInit = (cause instanceof MediaCodecRenderer.DecoderInitializationException);
                // Only decoder-initialisation failures are retried, at most three times per
                // install. Only initWithUrl() resets the budget. Example: failures 1 to 3 each
                // schedule a reinstall 250 ms later, and the fourth reports STATE_ERROR.
                if (isDecoderInit && mDecoderInitRetries < MAX_DECODER_INIT_RETRIES) {
                    // Bounded, delayed retry against the same source URL.
                    mDecoderInitRetries++;
                    // The retry reuses sourceId, so the client sees one id across all attempts.
                    final int retryNo = mDecoderInitRetries;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (sourceId != mSourceGeneration) {
                                // retry superseded by a newer source generation
                                return;
                            }
                            Log.w("GMVPReplica.EXO", "decoder-init failure, retry "
                                    + retryNo + "/" + MAX_DECODER_INIT_RETRIES
                                    + " sourceId=" + sourceId);
                            // Replays the last installed URL. An install with a different id in
                            // between makes the check above drop this retry.
                            installSource(mLastUrl, sourceId, mLastPlayWhenReady);
                        }
                    }, DECODER_INIT_RETRY_MS);
                    return;
                }
                // Other errors and exhausted retries reach the client as STATE_ERROR with the
                // engine's error code.
                if (mListener != null) {
                    mListener.onStateChanged(sourceId, STATE_ERROR, error.errorCode, error.getMessage());
                }
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                // Unused; speed is driven explicitly through setSpeed().
            }

            @Override
            public void onPositionDiscontinuity(Player.PositionInfo oldPosition,
                                                Player.PositionInfo newPosition,
                                                int reason) {
                // Unused: position is polled from mPlayer.getCurrentPosition().
            }

            @Override
            public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                // Unused in single-item playback.
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                // onIsPlayingChanged already reports the effective transition.
            }

            @Override
            public void onPlayerErrorChanged(PlaybackException error) {
                // Covered by onPlayerError.
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // Unused.
            }

            // Deliberately unused callbacks:

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Covered by onPlaybackStateChanged.
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
                // setLoop() drives setRepeatMode directly.
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                // Never enabled; single-item playback.
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            }

            @Override
            public void onVolumeChanged(float volume) {
                // setVolume drives the engine directly.
            }

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Deprecated; loading state comes from onPlaybackStateChanged.
            }

            @Override
            public void onEvents(Player player, Player.Events events) {
                // Aggregate of the listener callbacks already implemented.
            }

            @Override
            public void onAudioSessionIdChanged(int audioSessionId) {
            }

            @Override
            public void onCues(CueGroup cueGroup) {
                // Text cues are not rendered.
            }

            @Override
            public void onMetadata(Metadata metadata) {
                // In-band metadata is not surfaced.
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {
            }

            @Override
            public void onAudioAttributesChanged(AudioAttributes audioAttributes) {
            }

            @Override
            public void onVideoSizeChanged(VideoSize videoSize) {
                if (sourceId != mSourceGeneration) {
                    return;
                }
                // Zero sizes are ignored, so the last nonzero size stays cached.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    mVideoWidth = videoSize.width;
                    mVideoHeight = videoSize.height;
                    if (mListener != null) {
                        mListener.onVideoSizeChanged(sourceId, videoSize.width, videoSize.height);
                    }
                }
            }

            @Override
            public void onSurfaceSizeChanged(int width, int height) {
            }

            @Override
            public void onRenderedFirstFrame() {
                if (sourceId != mSourceGeneration) {
                    return;
                }
                if (mListener != null) {
                    mListener.onStateChanged(sourceId, STATE_DECODER_FIRST_FRAME, 0, "");
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, int reason) {
                // Single-item playback: no timeline tracking.
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                // Tracks are not filtered.
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            public void onPlaylistMetadataChanged(MediaMetadata mediaMetadata) {
            }

            @Override
            public void onIsLoadingChanged(boolean isLoading) {
                // Loading state is reported from onPlaybackStateChanged().
            }

            @Override
            public void onAvailableCommandsChanged(Player.Commands availableCommands) {
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionParameters parameters) {
            }

            @Override
            public void onSeekBackIncrementChanged(long seekBackIncrementMs) {
            }

            @Override
            public void onSeekForwardIncrementChanged(long seekForwardIncrementMs) {
            }

            @Override
            public void onMaxSeekToPreviousPositionChanged(long maxSeekToPreviousPositionMs) {
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
            }

            @Override
            public void onDeviceVolumeChanged(int volume, boolean muted) {
            }
        };
    }

    private void startPositionPoll() {
        // Removing first keeps at most one poll pending, even when playback toggles quickly.
        mHandler.removeCallbacks(mPositionPoll);
        mHandler.postDelayed(mPositionPoll, POSITION_POLL_MS);
    }
}
