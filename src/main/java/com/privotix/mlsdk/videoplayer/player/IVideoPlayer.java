/*
 * Playback interface the floating manager drives: transport controls, position queries and surface
 * attachment, with setSurfaceAsync reporting success through SurfaceCallback.
 */
package com.privotix.mlsdk.videoplayer.player;

import android.view.Surface;

import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

/**
 * 播放器抽象接口
 */
public interface IVideoPlayer {
    void initWithUrl(String url);
    void play();
    void pause();
    void stop();
    void release();
    void setSpeed(float speed);
    void setVolume(float volume);
    float getVolume();
    boolean isPlaying();
    long getCurrentPosition();
    long getDuration();
    void seekTo(long ms);
    void setLoop(boolean loop);
    /**
     * Synchronous; the manager passes null when dismissing to detach output at once.
     */
    void setSurface(Surface surface);

    /** Surface 设置完成回调。true 表示设置成功。 */
    interface SurfaceCallback {
        void onComplete(boolean success);
    }

    /** 异步设置 Surface，完成后通过 callback 通知结果。 */
    void setSurfaceAsync(Surface surface, SurfaceCallback callback);

    void setListener(EXOPlayer.Listener listener);
}
