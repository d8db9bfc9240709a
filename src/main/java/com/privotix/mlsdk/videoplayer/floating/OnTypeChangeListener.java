package com.privotix.mlsdk.videoplayer.floating;

/**
 * Told the form type that MultiformFloatingManager has just shown.
 */
public interface OnTypeChangeListener {
    void onTypeChanged(int type);
}
