/*
 * Keeps one player and two views, window and fullscreen, and moves the player's output between
 * them. Below SDK 23 the window view alone morphs into each form. On newer SDKs switchTo pauses,
 * detaches the surface asynchronously, shows the target view, binds its surface and then resumes
 * playback if it was playing. A generation counter, an in-flight flag and the last requested type
 * are shared by switchTo, the async callbacks, play/pause and the dismiss paths, so stale
 * callbacks do nothing and only the newest request is bound. Dismissals report stay time and
 * position, and release must be called last.
 */
package com.privotix.mlsdk.videoplayer.floating;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 多形态播放器总控
 * 统一管理悬浮窗/全屏视图，通过共享 IVideoPlayer 实例实现有状态切换。
 * 外部调用 switchTo(FORM_TYPE_FULLSCREEN) 等可在不同的 View 之间切换显示。
 */
public final class MultiformFloatingManager {

    public static final int FORM_TYPE_WINDOW = 0;
    public static final int FORM_TYPE_FULLSCREEN = 1;

    /** SDK 23 以下不切换 Surface，而是由 WindowPlayerView 直接变形为目标形态。 */
    private static final boolean USE_MORPH = Build.VERSION.SDK_INT < 23;

    /** dismiss 原因常量 */
    public static final int DISMISS_REASON_USER = 0;
    public static final int DISMISS_REASON_PROGRAMMATIC = 1;
    /** 形态切换时销毁当前视图，以便下一种形态显示 */
    public static final int DISMISS_REASON_SWITCH = 2;
    public static final int DISMISS_REASON_RELEASE = 3;

    private final IVideoPlayer mPlayer;
    /**
     * Holds the window view at index 0 and the fullscreen view at index 1, so each form-type
     * constant is also its view's index, which getFormView relies on.
     */
    private final List<BaseFloatingPlayerView> mFormViews;
    /**
     * -1 means no form is showing, before the first show and after a dismissal; getFormView
     * returns null for it.
     */
    private int mCurrentType = -1;
    /**
     * Wall-clock millis of the first show after construction or a dismissal; 0 means none, which
     * makes getStayDuration report -1.
     */
    private long mShowTime = 0L;
    /**
     * Set once by release; after that switchTo, play, dismissCurrent and pending switch callbacks
     * return early.
     */
    private boolean mReleased;
    /** 目标形态是平台 Surface 切换的唯一真源；多次请求只绑定最后目标。 */
    private int mRequestedType = -1;
    /** 切换代次让旧 callback 不能 show、resume 或 stop 另一代目标。 */
    private long mSwitchGeneration;
    /** Surface 切换期间禁止并发 setSurfaceAsync。 */
    private boolean mSwitchInFlight;
    /** 用户原本播放时暂停，目标 Surface 绑定完成后再恢复。 */
    private boolean mResumeAfterSwitch;

    /**
     * Both views share the same player; only the window view gets the start position and screen
     * size.
     */
    public MultiformFloatingManager(Activity activity, IVideoPlayer player,
                                    int x, int y, int screenWidth, int screenHeight) {
        mPlayer = player;
        mFormViews = new ArrayList<>();
        mFormViews.add(new WindowPlayerView(activity, player, x, y, screenWidth, screenHeight));
        mFormViews.add(new FullscreenPlayerView(activity, mPlayer));
    }

    /**
     * 切换形态。SDK 23 以下：直接变形显示目标形态。
     * SDK 23+：先暂停并解绑 Surface，目标视图的 Surface 就绪后再绑定，并按需恢复播放。
     */
    public void switchTo(int type) {
        // Types with no view, such as -1 or 2, give null and are ignored.
        if (mReleased || getFormView(type) == null) return;
        // Recorded before the in-flight check, so a request made during a switch is picked up when
        // the running switch reads mRequestedType.
        mRequestedType = type;
        if (mSwitchInFlight) return;
        // Asking again for the form already showing only re-shows its overlay, with no surface
        // work.
        if (type == mCurrentType && getFormView(type).isShowing()) {
            getFormView(type).showOverlay();
            return;
        }
        if (USE_MORPH) {
            showType(type);
        } else {
            // Captured before beginSurfaceSwitch pauses the player, so playback can resume once
            // the target surface is bound.
            mResumeAfterSwitch = mPlayer.isPlaying();
            beginSurfaceSwitch();
        }
    }

    /**
     * Runs one surface switch in two async steps: detach the current surface, then show the target
     * and wait for its surface to bind. Each callback compares the generation captured here, and a
     * newer switch or cancelSurfaceSwitch bumps it, so an older callback returns without touching
     * state.
     */
    private void beginSurfaceSwitch() {
        mSwitchInFlight = true;
        final long generation = ++mSwitchGeneration;
        // Paused before the surface is detached; playback restarts only if mResumeAfterSwitch is
        // still true when binding finishes.
        mPlayer.pause();
        // Passing null detaches the current surface.
        mPlayer.setSurfaceAsync(null, attached -> {
            if (generation != mSwitchGeneration || mReleased) return;
            // If detaching failed, the switch ends without showing the target and the player stays
            // paused.
            if (!attached) {
                mSwitchInFlight = false;
                return;
            }
            // Surface 已经安全释放后才允许旧纹理消失。
            for (BaseFloatingPlayerView view : mFormViews) view.onSurfaceDetached();
            // Read only after detaching, so requests made while it was pending go straight to the
            // newest type.
            final int targetType = mRequestedType;
            final BaseFloatingPlayerView targetView = getFormView(targetType);
            targetView.awaitSurface(bound -> {
                if (generation != mSwitchGeneration || mReleased) return;
                mSwitchInFlight = false;
                // A failed bind still ends the switch but does not resume playback.
                if (!bound) return;
                // If another type was requested during the bind, a fresh switch runs for it and
                // mResumeAfterSwitch carries over; for example, asking for fullscreen and then
                // window during the bind ends on window.
                if (mRequestedType != targetType) {
                    beginSurfaceSwitch();
                    return;
                }
                // Consumed once: playback resumes only if it was playing when the switch started,
                // or play was called during it, with no pause or stop since.
                final boolean shouldResume = mResumeAfterSwitch;
                mResumeAfterSwitch = false;
                if (shouldResume) mPlayer.play();
            });
            showType(targetType);
            // showType calls the type-change listener, which may dismiss or release; checking
            // again keeps a cancelled switch from binding a surface.
            if (generation != mSwitchGeneration || mReleased) return;
            if (targetView.isShowing()) targetView.bindAvailableSurface();
            else {
                targetView.awaitSurface(null);
                mSwitchInFlight = false;
            }
        });
    }

    /** 统一播放意图；切换中只记录，Surface 绑定完成后再启动。 */
    public void play() {
        if (mReleased) return;
        // During a switch, play only records the intent, and the bind callback starts playback.
        if (mSwitchInFlight) mResumeAfterSwitch = true;
        else mPlayer.play();
    }

    /** 用户暂停会覆盖切换前记忆，避免切回来后又偷偷播放。 */
    public void pause() {
        // Clearing the intent keeps a running switch from restarting playback after this pause.
        mResumeAfterSwitch = false;
        mPlayer.pause();
    }

    public void stop() {
        mResumeAfterSwitch = false;
        mPlayer.stop();
    }

    /**
     * Bumping the generation turns every pending switch callback into a no-op; the switch state,
     * the resume intent and each view's waiting surface callback are cleared as well.
     */
    private void cancelSurfaceSwitch() {
        mSwitchGeneration++;
        mSwitchInFlight = false;
        mResumeAfterSwitch = false;
        for (BaseFloatingPlayerView view : mFormViews) view.awaitSurface(null);
    }

    private void showType(final int type) {
        // -1 marks the first show since construction or a dismissal; it decides whether show time
        // is recorded and what show() receives.
        final boolean wasShowing = mCurrentType != -1;
        // Metrics are read before any view is dismissed, so the SWITCH dismiss reports carry the
        // current stay time and position.
        final long stayTime = getStayDuration();
        final double curPos = getCurrentPosition();
        final double totalDur = getTotalDuration();

        if (USE_MORPH) {
            // In morph mode the window view stands for every form, and this class never shows the
            // fullscreen view.
            final WindowPlayerView view = getWindowPlayerView();
            if (!wasShowing) {
                if (view != null) view.show(false);
                mShowTime = System.currentTimeMillis();
            }
            if (view != null) {
                view.morphToType(type);
                view.showOverlay();
            }
        } else {
            // Every other view is dismissed with the SWITCH reason, since index i is its form
            // type.
            for (int i = 0; i < mFormViews.size(); i++) {
                if (i != type) mFormViews.get(i).dismiss(DISMISS_REASON_SWITCH, stayTime, curPos, totalDur);
            }
            final BaseFloatingPlayerView targetView = getFormView(type);
            if (targetView != null) {
                targetView.show(wasShowing);
                targetView.showOverlay();
            }
            if (!wasShowing) mShowTime = System.currentTimeMillis();
        }
        mCurrentType = type;
        if (mTypeChangeListener != null) {
            mTypeChangeListener.onTypeChanged(type);
        }
    }

    /**
     * Pauses and detaches the surface synchronously before dismissing, and each dismissed view
     * gets the same stay time and position. There is no mReleased check here, so release can call
     * it after setting that flag.
     */
    public void dismissAll(int reason) {
        cancelSurfaceSwitch();
        mPlayer.pause();
        mPlayer.setSurface(null);
        for (BaseFloatingPlayerView view : mFormViews) view.onSurfaceDetached();
        // Computed before mShowTime is reset; after the reset getStayDuration would give -1.
        final long stayTime = getStayDuration();
        final double curPos = getCurrentPosition();
        final double totalDur = getTotalDuration();

        if (USE_MORPH) {
            final WindowPlayerView view = getWindowPlayerView();
            if (view != null) view.dismiss(reason, stayTime, curPos, totalDur);
        } else {
            // Every view gets the dismiss call, including any that is not showing.
            for (BaseFloatingPlayerView view : mFormViews) {
                view.dismiss(reason, stayTime, curPos, totalDur);
            }
        }
        mShowTime = 0L;
        // Nothing shows now, so the next switchTo shows afresh and records a new show time.
        mCurrentType = -1;
    }


    /**
     * 释放所有资源
     */
    public void release() {
        // Repeated calls return here, so the player is released at most once.
        if (mReleased) return;
        mReleased = true;
        // Runs before mPlayer.release because dismissAll still reads the player's position and
        // duration.
        dismissAll(DISMISS_REASON_RELEASE);
        mPlayer.release();
    }


    public void onVideoSizeChanged(int width, int height) {
        for (BaseFloatingPlayerView view : mFormViews) {
            view.onVideoSizeChanged(width, height);
        }
    }

    public void showLoading() {
        for (BaseFloatingPlayerView view : mFormViews) {
            view.showLoading();
        }
    }

    public void hideLoading() {
        for (BaseFloatingPlayerView view : mFormViews) {
            view.hideLoading();
        }
    }

    // ==================== 回调设置 ====================

    /**
     * 设置拖拽监听器（应用于悬浮窗）
     */
    public void setCustomOnDragListener(CustomOnDragListener listener) {
        BaseFloatingPlayerView window = this.getFormView(FORM_TYPE_WINDOW);
        if (window != null) {
            window.setCustomOnDragListener(listener);
        }
    }

    public void setOnTypeChangeListener(OnTypeChangeListener listener) {
        // Called from showType after each form change, including the first show.
        this.mTypeChangeListener = listener;
    }
    
    public void setFloatingPlayerVisibleListener(FloatingPlayerVisibleListener listener) {
        for (BaseFloatingPlayerView view : mFormViews) {
            view.setFloatingPlayerVisibleListener(listener);
        }
    }

    // ==================== 覆盖层操作 ====================

    /**
     * 设置覆盖层视图
     * @param type   目标形态；morph 模式下 FORM_TYPE_WINDOW 为主覆盖层（同时置为自动消失），其他为 secondary。
     * @param overlay 新覆盖层视图
     */
    public void setOverlayView(int type, View overlay) {
        // In morph mode a non-window type becomes the window view's secondary overlay, and
        // auto-dismiss is not set for it.
        if (USE_MORPH) {
            WindowPlayerView view = getWindowPlayerView();
            if (view == null) return;
            if (type == FORM_TYPE_WINDOW) {
                view.setOverlay(overlay);
                view.setOverlayAutoDismiss(true);
            } else {
                view.addSecondaryOverlay(overlay);
            }
        } else {
            BaseFloatingPlayerView targetView = getFormView(type);
            if (targetView != null) {
                targetView.setOverlay(overlay);
                targetView.setOverlayAutoDismiss(true);
            }
        }
    }

    public void setCloseView(int type, View closeView) {
        // Same split as setOverlayView: in morph mode a non-window type sets the secondary close
        // view.
        if (USE_MORPH) {
            WindowPlayerView view = getWindowPlayerView();
            if (view == null) return;
            if (type == FORM_TYPE_WINDOW) {
                view.setCloseView(closeView);
            } else {
                view.setSecondaryCloseView(closeView);
            }
        } else {
            BaseFloatingPlayerView targetView = getFormView(type);
            if (targetView != null) targetView.setCloseView(closeView);
        }
    }

    /** 手动显示覆盖层。morph 模式下统一驱动主窗口覆盖层，忽略 type。 */
    public void showOverlay(int type) {
        BaseFloatingPlayerView targetView = USE_MORPH ? getWindowPlayerView() : getFormView(type);
        if (targetView != null) {
            targetView.showOverlay();
        }
    }

    /** 手动隐藏覆盖层。morph 模式同 showOverlay。 */
    public void dismissOverlay(int type) {
        BaseFloatingPlayerView targetView = USE_MORPH ? getWindowPlayerView() : getFormView(type);
        if (targetView != null) {
            targetView.dismissOverlay();
        }
    }

    // ==================== 查询方法 ====================

    /**
     * 手动关闭当前显示的形态（主动关闭）
     *
     * @param reason 关闭原因，可选值：
     *               - {@link #DISMISS_REASON_USER}：用户主动关闭
     *               - {@link #DISMISS_REASON_PROGRAMMATIC}：程序化关闭
     *               - {@link #DISMISS_REASON_RELEASE}：释放资源
     *               - {@link #DISMISS_REASON_SWITCH}：形态切换
     */
    public void dismissCurrent(int reason) {
        // Works like dismissAll but dismisses only the current view; outside morph mode with
        // nothing showing, the player is still paused and detached but no view is dismissed.
        if (mReleased) return;
        cancelSurfaceSwitch();
        mPlayer.pause();
        mPlayer.setSurface(null);
        for (BaseFloatingPlayerView view : mFormViews) view.onSurfaceDetached();
        // morph 模式下所有形态都由 WindowPlayerView 承载。
        final BaseFloatingPlayerView targetView = USE_MORPH ? getWindowPlayerView() : getFormView(mCurrentType);
        if (targetView != null) {
            targetView.dismiss(reason,
                    getStayDuration(),
                    getCurrentPosition(),
                    getTotalDuration());
        }
        // As in dismissAll: the next switchTo starts a new show.
        mShowTime = 0L;
        mCurrentType = -1;
    }

    public int getShowingFormType() {
        // -1 when no form is showing.
        return mCurrentType;
    }

    /** 获取 WINDOW 形态的位置信息；无悬浮窗时返回全零数组。 */
    public int[] getLocationArray() {
        // The zero array also covers a view at index 0 that is not a WindowPlayerView.
        BaseFloatingPlayerView form = getFormView(FORM_TYPE_WINDOW);
        if (form instanceof WindowPlayerView) {
            return ((WindowPlayerView) form).getLocationArray();
        }
        return new int[4];
    }

    // ==================== 私有辅助方法 ====================

    private BaseFloatingPlayerView getFormView(int type) {
        // The type is the list index; -1 and out-of-range types return null.
        if (type >= 0 && type < mFormViews.size()) {
            return mFormViews.get(type);
        }
        return null;
    }

    private WindowPlayerView getWindowPlayerView() {
        BaseFloatingPlayerView form = getFormView(FORM_TYPE_WINDOW);
        return form instanceof WindowPlayerView ? (WindowPlayerView) form : null;
    }

    private long getStayDuration() {
        // Milliseconds since the show: shown at 10000 with the clock now at 13500 gives 3500; with
        // no recorded show it returns -1.
        return mShowTime > 0 ? System.currentTimeMillis() - mShowTime : -1;
    }

    private double getCurrentPosition() {
        long posMs = mPlayer.getCurrentPosition();
        // Converts milliseconds to seconds, for example 2500 to 2.5; negative positions become -1.
        return posMs >= 0 ? posMs / 1000.0 : -1;
    }

    private double getTotalDuration() {
        long durMs = mPlayer.getDuration();
        // A duration of 0 or less becomes -1, so an unknown length is never reported as zero
        // seconds.
        return durMs > 0 ? durMs / 1000.0 : -1;
    }

    // ==================== 内部监听器 ====================

    private OnTypeChangeListener mTypeChangeListener;

}
