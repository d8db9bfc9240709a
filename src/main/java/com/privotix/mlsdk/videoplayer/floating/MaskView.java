package com.privotix.mlsdk.videoplayer.floating;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * A plain black cover over the video until its first size is known.
 */
public class MaskView extends View {
    public MaskView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
