/*
 * Plays one media source through either EXOPlayer or LocalDemandPlayer, both used through
 * IVideoPlayer, while Robolectric's main looper is advanced by hand. For the demand player the
 * service is built in-process and its binder registered, so LocalDemandPlayer's binding reaches
 * it. The listener is set before initWithUrl so early callbacks are printed. A fixed script then
 * runs: play for 1 s of looper time, change seek, volume, speed and loop, play 3 s more, release
 * and let 200 ms pass.
 */
package com.privotix.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;
import com.privotix.mlsdk.videoplayer.player.multiprocess.LocalDemandPlayer;
import com.privotix.mlsdk.videoplayer.player.multiprocess.service.DemandPlayerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/**
 * Plays -Dmedia=PATH_OR_URL with EXOPlayer, or with -Dplayer=demand through the player service,
 * in Robolectric, printing every listener call with the duration and position.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {
    private IVideoPlayer player;

    /**
     * Advances in 10 ms steps, each 10 ms of looper time and 5 ms of real sleep; run(1000) takes
     * 100 steps, about 500 ms of wall time, and a count not divisible by 10 rounds up, so run(5)
     * still takes one step.
     */
    private void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    private void print(String what) {
        System.out.println(what + " (duration " + player.getDuration() + " ms, position "
                + player.getCurrentPosition() + " ms, playing " + player.isPlaying() + ")");
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String media = System.getProperty("media", "");
        // Anything containing :// is used as given; otherwise it is a file path, and an empty
        // property resolves to the working directory.
        String url = media.contains("://") ? media : new File(media).toURI().toString();
        // With the literal first, an unset player property, which is null, selects EXOPlayer
        // instead of throwing.
        if ("demand".equals(System.getProperty("player"))) {
            // The system's part: the service is created and its binder handed to the binding.
            DemandPlayerService service = Robolectric.buildService(DemandPlayerService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, DemandPlayerService.class), service.onBind(new Intent()));
            player = new LocalDemandPlayer(app);
        } else {
            player = new EXOPlayer(app);
        }
        player.setListener(new EXOPlayer.Listener() {
            @Override public void onVideoSizeChanged(long sourceId, int width, int height) {
                print("onVideoSizeChanged " + width + "x" + height);
            }

            @Override public void onStateChanged(long sourceId, int state, int errCode, String errMsg) {
                // The error code and message are appended only when the message is non-empty.
                print("onStateChanged " + state + (errMsg == null || errMsg.isEmpty() ? "" : " " + errCode + " " + errMsg));
            }

            @Override public void onLoadStateChanged(long sourceId, int loadState) {
                print("onLoadStateChanged " + loadState);
            }

            @Override public void onReady(long sourceId, int videoWidth, int videoHeight) {
                print("onReady " + videoWidth + "x" + videoHeight);
            }
        });
        player.initWithUrl(url);
        player.play();
        run(1000);
        player.seekTo(500);
        player.setVolume(0.5f);
        player.setSpeed(1.5f);
        player.setLoop(false);
        print("seek 500, volume " + player.getVolume() + ", speed 1.5");
        run(3000);
        player.release();
        run(200);
        System.out.println("released");
    }
}
