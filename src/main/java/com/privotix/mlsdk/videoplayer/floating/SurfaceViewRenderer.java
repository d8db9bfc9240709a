/*
 * Wraps one SurfaceView created in the constructor. addCallback and getSurfaceHolder both use its
 * holder, so registered callbacks hear about the same surface the holder returns, and getView
 * gives the view to place in a layout.
 */
package com.privotix.mlsdk.videoplayer.floating;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

/**
 * The SurfaceView a form's video is drawn on.
 */
public class SurfaceViewRenderer {
    private final SurfaceView mSurfaceView;

    public SurfaceViewRenderer(Context context) {
        mSurfaceView = new SurfaceView(context);
    }

    public void addCallback(SurfaceHolder.Callback callback) {
        mSurfaceView.getHolder().addCallback(callback);
    }

    public View getView() {
        return mSurfaceView;
    }

    public SurfaceHolder getSurfaceHolder() {
        return mSurfaceView.getHolder();
    }
}
