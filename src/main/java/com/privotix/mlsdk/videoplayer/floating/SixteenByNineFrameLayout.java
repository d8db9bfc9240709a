package com.privotix.mlsdk.videoplayer.floating;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Lays its children out in the largest box of its aspect ratio that fits, centred; 16:9 until
 * the video's own ratio is set.
 */
public class SixteenByNineFrameLayout extends FrameLayout {
    private float mAspectRatio = 16f / 9f;

    public SixteenByNineFrameLayout(Context context) {
        super(context);
    }

    public void setAspectRatio(float aspectRatio) {
        if (aspectRatio > 0 && aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width > 0 && height > 0) {
            // Example: 1000x1000 at 16:9 becomes 1000x562.
            if (width > height * mAspectRatio) {
                width = Math.round(height * mAspectRatio);
            } else {
                height = Math.round(width / mAspectRatio);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
