/*
 * An abstract floating video view that stacks an aspect-ratio container holding a renderer, a mask
 * and a loading indicator, and hands the renderer's surface to an IVideoPlayer. Surface binding is
 * guarded by a generation counter: each bind, detach, dismiss and surface destruction bumps it, so
 * a late async setSurface result is ignored. A callback registered with awaitSurface is consumed
 * by the next current bind; otherwise playback that was running when the surface was destroyed
 * resumes. Overlay and close views are shown and hidden together, with optional timed auto-dismiss
 * on the main looper.
 */
package com.privotix.mlsdk.videoplayer.floating;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;

public abstract class BaseFloatingPlayerView extends BaseFloatingView {

    /**
     * Delay in milliseconds before the overlay hides itself when auto-dismiss is on.
     */
    private static final long OVERLAY_DISMISS_TIME = 3000;
    private final Handler mOverlayHandler = new Handler(Looper.getMainLooper());
    private boolean mOverlayAutoDismiss = false;
    /**
     * One shared Runnable instance, so removeCallbacks cancels exactly the pending dismissal.
     */
    private final Runnable mOverlayDismissAction = this::dismissOverlay;
    private static final int DISMISS_REASON_SWITCH = 2;

    protected final IVideoPlayer mPlayer;
    protected final SixteenByNineFrameLayout mPlayerContainer;
    protected final SurfaceViewRenderer mRenderer;
    protected final MaskView mMaskView;
    protected final LoadingView mLoadingView;
    protected CustomOnDragListener mOnDragListener;
    protected FloatingPlayerVisibleListener mVisibleListener;
    protected View mOverlayView;
    protected View mCloseView;
    private boolean mDismissedForSwitch = false;
    private boolean mIsLayoutResize = false;
    private Surface mCurrentSurface = null;
    /**
     * A bind's async completion acts only if this still equals the value it captured: a bind
     * captures 5, surfaceDestroyed bumps to 6, and the late result carrying 5 is dropped.
     */
    private long mSurfaceGeneration;
    private boolean mWasPlayingBeforeSurfaceLost = false;
    private IVideoPlayer.SurfaceCallback mSurfaceReadyCallback;

    protected BaseFloatingPlayerView(@NonNull Activity activity, IVideoPlayer player, int left, int top) {
        super(activity, left, top);
        mPlayer = player;
        mPlayerContainer = new SixteenByNineFrameLayout(activity);
        addView(mPlayerContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mRenderer = new SurfaceViewRenderer(activity);
        mRenderer.addCallback(mSurfaceCallback);
        mPlayerContainer.addView(mRenderer.getView(), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mMaskView = new MaskView(activity);
        addView(mMaskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mLoadingView = new LoadingView(activity);
        addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Invalidates any in-flight bind and forgets the surface, the pending callback and the resume
     * flag.
     */
    public void onSurfaceDetached() {
        mSurfaceGeneration++;
        mCurrentSurface = null;
        mSurfaceReadyCallback = null;
        mWasPlayingBeforeSurfaceLost = false;
    }

    /**
     * Only stores the callback; it fires from the next bind whose result is still current, and
     * dismiss or onSurfaceDetached clears it.
     */
    public void awaitSurface(IVideoPlayer.SurfaceCallback callback) {
        mSurfaceReadyCallback = callback;
    }


    /**
     * Binds without waiting for surfaceChanged; does nothing while hidden or when the holder's
     * surface is missing or invalid.
     */
    public void bindAvailableSurface() {
        Surface surface = mRenderer.getSurfaceHolder().getSurface();
        if (isShowing() && surface != null && surface.isValid()) {
            bindSurface(surface);
        }
    }
    private void bindSurface(Surface surface) {
        if (!isShowing()) return;
        long generation = ++mSurfaceGeneration;
        mCurrentSurface = surface;
        mPlayer.setSurfaceAsync(surface, success -> {
            if (generation != mSurfaceGeneration || !isShowing()) return;
            // Cleared before invoking, so a waiting callback runs at most once.
            IVideoPlayer.SurfaceCallback callback = mSurfaceReadyCallback;
            mSurfaceReadyCallback = null;
            if (callback != null) {
                callback.onComplete(success);
            } else if (success && mWasPlayingBeforeSurfaceLost) {
                mWasPlayingBeforeSurfaceLost = false;
                // Re-seeks to the current position on the new surface, then resumes playback.
                mPlayer.seekTo(mPlayer.getCurrentPosition());
                mPlayer.play();
            }
        });
    }

    private final SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(@NonNull SurfaceHolder holder) {
            // No-op
        }

        @Override
        public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
            // After markLayoutResize the next size change skips the async rebind; the player gets
            // the surface synchronously and only if it is a different object.
            if (mIsLayoutResize) {
                mIsLayoutResize = false;
                setSurfaceIfChanged(holder.getSurface());
                return;
            }

            bindSurface(holder.getSurface());
        }

        @Override
        public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            // Invalidates any bind whose result has not arrived yet.
            mSurfaceGeneration++;

            // For a switch dismissal, a layout resize, or when nothing was bound, the player's
            // surface is left as is and the playing state is not recorded; the resize flag is not
            // cleared here.
            if (mDismissedForSwitch || mIsLayoutResize || mCurrentSurface == null) {
                mCurrentSurface = null;
                mDismissedForSwitch = false;
                return;
            }

            // Recorded so the next successful bind without a waiting callback resumes playback.
            mWasPlayingBeforeSurfaceLost = mPlayer.isPlaying();
            mPlayer.setSurface(null);
            mCurrentSurface = null;
            mDismissedForSwitch = false;
        }
    };

    @Override
    public void show(boolean isSwitchToFullscreen) {
        // Reset so a surface destruction after re-showing counts as an ordinary loss.
        mDismissedForSwitch = false;
        super.show(isSwitchToFullscreen);
    }

    @Override
    public void dismiss(int reason, long duration, double width, double height) {
        // Set before delegating, so a surfaceDestroyed that follows sees the switch flag and any
        // in-flight bind result is dropped.
        mDismissedForSwitch = reason == DISMISS_REASON_SWITCH;
        mSurfaceGeneration++;
        mSurfaceReadyCallback = null;
        super.dismiss(reason, duration, width, height);
    }

    /**
     * Consumed by the next surfaceChanged, or left set if the surface is destroyed first.
     */
    public void markLayoutResize() {
        mIsLayoutResize = true;
    }

    private void setSurfaceIfChanged(@Nullable Surface surface) {
        if (surface != mCurrentSurface) {
            mCurrentSurface = surface;
            mPlayer.setSurface(surface);
        }
    }

    public void onVideoSizeChanged(int w, int h) {
        // Zero or negative sizes are ignored; 1920x1080 gives a ratio of about 1.778, and the mask
        // is hidden once a real size arrives.
        if (w <= 0 || h <= 0) return;

        float aspectRatio = (float) w / h;
        mPlayerContainer.setAspectRatio(aspectRatio);
        mMaskView.hide();
    }

    public void showLoading() {
        mLoadingView.show();
    }

    public void hideLoading() {
        mLoadingView.hide();
    }

    public void setCustomOnDragListener(CustomOnDragListener listener) {
        mOnDragListener = listener;
    }

    public void setFloatingPlayerVisibleListener(FloatingPlayerVisibleListener listener) {
        mVisibleListener = listener;
    }

    public void setOverlay(View view) {
        mOverlayView = view;
        mOverlayView.setVisibility(View.GONE);
        // Index 1 places the overlay above the player container and beneath the mask and loading
        // views added in the constructor.
        addView(mOverlayView, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setCloseView(View view) {
        mCloseView = view;
        mCloseView.setVisibility(View.GONE);
        // Appended last, so it draws above every child added earlier.
        addView(mCloseView);
    }

    public void showOverlay() {
        if (mOverlayView != null) {
            mOverlayView.setVisibility(View.VISIBLE);
        }
        if (mCloseView != null) {
            mCloseView.setVisibility(View.VISIBLE);
        }
        // Every show restarts the countdown.
        resetOverlayDismissTimer();
    }

    public void dismissOverlay() {
        mOverlayHandler.removeCallbacks(mOverlayDismissAction);
        if (mOverlayView != null) {
            mOverlayView.setVisibility(View.GONE);
        }
        if (mCloseView != null) {
            mCloseView.setVisibility(View.GONE);
        }
    }

    public void setOverlayAutoDismiss(boolean autoDismiss) {
        mOverlayAutoDismiss = autoDismiss;
    }

    /**
     * Always cancels a pending dismissal first, then reposts only while auto-dismiss is enabled.
     */
    public void resetOverlayDismissTimer() {
        mOverlayHandler.removeCallbacks(mOverlayDismissAction);
        if (mOverlayAutoDismiss) {
            mOverlayHandler.postDelayed(mOverlayDismissAction, OVERLAY_DISMISS_TIME);
        }
    }
}
