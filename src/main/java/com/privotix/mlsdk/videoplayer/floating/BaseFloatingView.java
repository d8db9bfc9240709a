package com.privotix.mlsdk.videoplayer.floating;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

/**
 * A view that floats over the activity: show puts it on the activity's window, above the content,
 * at its left and top; dismiss takes it off again.
 */
public abstract class BaseFloatingView extends FrameLayout {

    protected final Activity mActivity;
    protected int mLeft;
    protected int mTop;
    private boolean mShowing = false;

    protected BaseFloatingView(@NonNull Activity activity, int left, int top) {
        super(activity);
        mActivity = activity;
        mLeft = left;
        mTop = top;
    }

    /**
     * Where and how large the view is on the window: the whole window from left and top, unless a
     * form says otherwise.
     */
    protected FrameLayout.LayoutParams createLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP | Gravity.START);
        params.leftMargin = mLeft;
        params.topMargin = mTop;
        return params;
    }

    /**
     * Puts the view on the window, or only makes it visible when it is there already.
     */
    public void show(boolean isSwitchToFullscreen) {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        if (getParent() == null) {
            decor.addView(this, createLayoutParams());
        } else {
            bringToFront();
        }
        setVisibility(View.VISIBLE);
        mShowing = true;
        onShown(isSwitchToFullscreen);
    }

    /**
     * Takes the view off the window; nothing happens when it is not showing.
     */
    public void dismiss(int reason, long duration, double position, double totalDuration) {
        if (!mShowing) return;
        mShowing = false;
        setVisibility(View.GONE);
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        onDismissed(reason, duration, position, totalDuration);
    }

    public boolean isShowing() {
        return mShowing;
    }

    protected abstract void onShown(boolean isSwitch);

    protected abstract void onDismissed(int reason, long duration, double position, double totalDuration);
}
