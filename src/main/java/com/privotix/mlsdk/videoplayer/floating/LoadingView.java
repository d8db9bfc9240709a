/*
 * Visibility is its only state: show and hide toggle between VISIBLE and GONE, and while GONE it
 * takes no space in its parent's layout.
 */
package com.privotix.mlsdk.videoplayer.floating;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * A "Loading" label on a dark veil, hidden until show.
 */
public class LoadingView extends TextView {
    public LoadingView(Context context) {
        super(context);
        setText("Loading");
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        // Black at alpha 0x99, about 60% opaque, so what lies beneath shows through.
        setBackgroundColor(0x99000000);
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
