package com.privotix.mlsdk.videoplayer.floating;

/**
 * Told where the window form is while it is dragged, and where it ends up.
 */
public interface CustomOnDragListener {
    void onDrag(int left, int top, boolean finished);
}
