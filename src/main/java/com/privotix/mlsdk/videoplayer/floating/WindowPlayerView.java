package com.privotix.mlsdk.videoplayer.floating;

import android.app.Activity;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;

/**
 * The small window form: a third of the screen's width at 16:9, placed at x, y and dragged
 * around within the screen. A tap shows the overlay. Below API 23 the manager morphs this one
 * view into the fullscreen form instead of switching views; it then swaps in the secondary
 * overlay and close view.
 */
public class WindowPlayerView extends BaseFloatingPlayerView {

    private final int mScreenWidth;
    private final int mScreenHeight;
    private final int mWidth;
    private final int mHeight;
    private final int mTouchSlop;
    private int mFormType = MultiformFloatingManager.FORM_TYPE_WINDOW;
    private View mSecondaryOverlay;
    private View mSecondaryCloseView;
    private float mDownX;
    private float mDownY;
    private int mDownLeft;
    private int mDownTop;
    private boolean mDragging;

    public WindowPlayerView(Activity activity, IVideoPlayer player, int x, int y, int screenWidth, int screenHeight) {
        super(activity, player, x, y);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mWidth = screenWidth / 3;
        mHeight = mWidth * 9 / 16;
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
        setBackgroundColor(Color.BLACK);
    }

    @Override
    protected FrameLayout.LayoutParams createLayoutParams() {
        if (mFormType == MultiformFloatingManager.FORM_TYPE_FULLSCREEN) {
            return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        FrameLayout.LayoutParams params = super.createLayoutParams();
        params.width = mWidth;
        params.height = mHeight;
        return params;
    }

    /**
     * Turns this view into the given form: its size changes and the overlay and close view of
     * the other form take the place of the current ones.
     */
    public void morphToType(int type) {
        if (type == mFormType) return;
        dismissOverlay();
        mFormType = type;
        View overlay = mOverlayView;
        mOverlayView = mSecondaryOverlay;
        mSecondaryOverlay = overlay;
        View closeView = mCloseView;
        mCloseView = mSecondaryCloseView;
        mSecondaryCloseView = closeView;
        if (getParent() != null) {
            // The surface keeps its player through the resize.
            markLayoutResize();
            setLayoutParams(createLayoutParams());
        }
    }

    /**
     * The overlay of the fullscreen form while this view stands in for it.
     */
    public void addSecondaryOverlay(View view) {
        view.setVisibility(View.GONE);
        addView(view, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mFormType == MultiformFloatingManager.FORM_TYPE_FULLSCREEN) {
            mOverlayView = view;
        } else {
            mSecondaryOverlay = view;
        }
    }

    public void setSecondaryCloseView(View view) {
        view.setVisibility(View.GONE);
        addView(view);
        if (mFormType == MultiformFloatingManager.FORM_TYPE_FULLSCREEN) {
            mCloseView = view;
        } else {
            mSecondaryCloseView = view;
        }
    }

    /**
     * The window's left, top, width and height.
     */
    public int[] getLocationArray() {
        return new int[]{mLeft, mTop, mWidth, mHeight};
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean window = mFormType == MultiformFloatingManager.FORM_TYPE_WINDOW;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mDownY = event.getRawY();
                mDownLeft = mLeft;
                mDownTop = mTop;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - mDownX);
                int dy = Math.round(event.getRawY() - mDownY);
                // Moves within the touch slop are still a tap.
                if (!window || (!mDragging && Math.hypot(dx, dy) < mTouchSlop)) return true;
                mDragging = true;
                moveTo(mDownLeft + dx, mDownTop + dy);
                if (mOnDragListener != null) mOnDragListener.onDrag(mLeft, mTop, false);
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    showOverlay();
                } else if (mOnDragListener != null) {
                    mOnDragListener.onDrag(mLeft, mTop, true);
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Keeps the whole window on the screen.
     */
    private void moveTo(int left, int top) {
        mLeft = Math.max(0, Math.min(left, mScreenWidth - mWidth));
        mTop = Math.max(0, Math.min(top, mScreenHeight - mHeight));
        if (getParent() != null) {
            setLayoutParams(createLayoutParams());
        }
    }

    @Override
    protected void onShown(boolean isSwitch) {
        if (mVisibleListener != null) mVisibleListener.onShow(mFormType, isSwitch);
    }

    @Override
    protected void onDismissed(int reason, long duration, double position, double totalDuration) {
        if (mVisibleListener != null) mVisibleListener.onDismiss(mFormType, reason, duration, position, totalDuration);
    }
}
