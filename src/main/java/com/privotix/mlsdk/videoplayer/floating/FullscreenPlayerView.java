/*
 * Reports FORM_TYPE_FULLSCREEN to the visible listener when shown or dismissed, passing the other
 * arguments through; with no listener set, both callbacks do nothing.
 */
package com.privotix.mlsdk.videoplayer.floating;

import android.app.Activity;
import android.graphics.Color;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;

/**
 * The fullscreen form: covers the activity's window in black, the video centred; a tap shows the
 * overlay.
 */
public class FullscreenPlayerView extends BaseFloatingPlayerView {

    public FullscreenPlayerView(Activity activity, IVideoPlayer player) {
        // Starts at the window's corner, 0 and 0.
        super(activity, player, 0, 0);
        setBackgroundColor(Color.BLACK);
        setOnClickListener(v -> showOverlay());
    }

    @Override
    protected void onShown(boolean isSwitch) {
        // mVisibleListener comes from the superclass and may be null.
        if (mVisibleListener != null) mVisibleListener.onShow(MultiformFloatingManager.FORM_TYPE_FULLSCREEN, isSwitch);
    }

    @Override
    protected void onDismissed(int reason, long duration, double position, double totalDuration) {
        if (mVisibleListener != null) {
            mVisibleListener.onDismiss(MultiformFloatingManager.FORM_TYPE_FULLSCREEN, reason, duration, position, totalDuration);
        }
    }
}
