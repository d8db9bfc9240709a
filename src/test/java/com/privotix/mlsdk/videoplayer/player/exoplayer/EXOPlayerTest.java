/*
 * Plays a one-second silent WAV written by Media.wav through EXOPlayer on real threads. It checks
 * the state calls the Recorder collects, with Media.await driving the main looper between steps.
 */
package com.privotix.mlsdk.videoplayer.player.exoplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privotix.mlsdk.videoplayer.player.Media;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EXOPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsALocalWavToTheEnd() throws Exception {
        File wav = Media.wav(folder.getRoot(), 1000);
        EXOPlayer player = new EXOPlayer(RuntimeEnvironment.getApplication());
        Media.Recorder recorder = new Media.Recorder();
        player.setListener(recorder);
        player.initWithUrl(wav.toURI().toString());
        // Duration is read only after state 1 is recorded; the 1000 ms file must then report 1000.
        Media.await(() -> recorder.calls.contains("state 1"));
        assertEquals(1000, player.getDuration());
        player.play();
        // The test takes state 4 as the end of playback, and state 2 must come before it.
        Media.await(() -> recorder.calls.contains("state 4"));
        assertTrue(recorder.calls.indexOf("state 2") < recorder.calls.indexOf("state 4"));
        player.release();
    }
}
