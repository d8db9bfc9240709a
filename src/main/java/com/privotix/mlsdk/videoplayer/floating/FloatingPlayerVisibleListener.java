package com.privotix.mlsdk.videoplayer.floating;

/**
 * Told when a form of the floating player shows, and when it is dismissed, with the reason, how
 * long it stayed (ms, -1 unknown), the position and the duration (s, -1 unknown).
 */
public interface FloatingPlayerVisibleListener {
    void onShow(int formType, boolean isSwitch);

    void onDismiss(int formType, int reason, long stayDuration, double position, double duration);
}
