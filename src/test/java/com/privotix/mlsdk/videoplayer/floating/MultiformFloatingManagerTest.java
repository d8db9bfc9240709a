/*
 * Runs the floating-player manager under Robolectric against a real EXOPlayer wrapped in
 * SurfaceRecorder. It checks the order of surface calls, show, dismiss and type events, and
 * release. Tests load a file from a temporary folder, hand the renderer's SurfaceView a surface
 * through Media.deliverSurface, and wait with Media.await before asserting. The events list takes
 * entries from both the recorder and the manager's listeners, so each expected list fixes exactly
 * how those calls interleave.
 */
package com.privotix.mlsdk.videoplayer.floating;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.privotix.mlsdk.videoplayer.player.IVideoPlayer;
import com.privotix.mlsdk.videoplayer.player.Media;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MultiformFloatingManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity activity;
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Holds the stay value of each dismiss, in order.
     */
    private final List<Long> stays = new CopyOnWriteArrayList<>();
    private EXOPlayer exo;
    private MultiformFloatingManager manager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        exo = new EXOPlayer(activity);
        // Robolectric's audio output takes the samples at once; looping keeps playback running.
        exo.setLoop(true);
        // Passes 10 and 20, which come back as the first two entries of getLocationArray in
        // theNewestSwitchRequestWins.
        manager = new MultiformFloatingManager(activity, new SurfaceRecorder(exo), 10, 20, 1200, 800);
        manager.setOnTypeChangeListener(type -> events.add("type " + type));
        manager.setFloatingPlayerVisibleListener(new FloatingPlayerVisibleListener() {
            @Override public void onShow(int formType, boolean isSwitch) {
                events.add("show " + formType + (isSwitch ? " switch" : ""));
            }

            @Override public void onDismiss(int formType, int reason, long stay, double position, double duration) {
                events.add("dismiss " + formType + " reason " + reason);
                stays.add(stay);
            }
        });
    }

    /** The form that is on the activity's window, or null. */
    private BaseFloatingPlayerView onWindow() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Looks only at direct children of the decor view and returns the first floating form it
        // finds.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof BaseFloatingPlayerView) return (BaseFloatingPlayerView) decor.getChildAt(i);
        }
        return null;
    }

    private void deliverSurface() {
        // Call this only while a form is on the window, since otherwise onWindow returns null.
        Media.deliverSurface((SurfaceView) onWindow().mRenderer.getView());
    }

    private void showWindowPlaying() throws Exception {
        exo.initWithUrl(Media.wav(folder.getRoot(), 3000).toURI().toString());
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_WINDOW);
        deliverSurface();
        manager.play();
        Media.await(exo::isPlaying);
        // Clears the setup's events so that each test sees only the events its own steps cause.
        events.clear();
    }

    @Test
    public void switchingToFullscreenKeepsPlaying() throws Exception {
        showWindowPlaying();
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_FULLSCREEN);
        assertTrue(onWindow() instanceof FullscreenPlayerView);
        deliverSurface();

        Media.await(exo::isPlaying);
        assertEquals(MultiformFloatingManager.FORM_TYPE_FULLSCREEN, manager.getShowingFormType());
        // The old surface is detached before the window form is dismissed. The new form is then
        // shown as a switch and its type reported, and only after that is the new surface
        // attached.
        assertEquals(List.of("setSurface null", "dismiss 0 reason 2", "show 1 switch", "type 1", "setSurface set"), events);
    }

    @Test
    public void theNewestSwitchRequestWins() throws Exception {
        showWindowPlaying();
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_FULLSCREEN);
        // The second switch comes before any surface reaches the fullscreen form, so a surface is
        // delivered once for each request.
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_WINDOW);
        deliverSurface();
        assertTrue(onWindow() instanceof WindowPlayerView);
        deliverSurface();

        Media.await(exo::isPlaying);
        assertEquals(MultiformFloatingManager.FORM_TYPE_WINDOW, manager.getShowingFormType());
        // The window form keeps the 10, 20 location it was built with.
        assertArrayEquals(new int[]{10, 20, 400, 225}, manager.getLocationArray());
    }

    @Test
    public void aFailedSurfaceDetachChangesNoView() throws Exception {
        Media.Recorder recorder = new Media.Recorder();
        exo.setListener(recorder);
        // Loads a path the temporary folder does not hold, then waits until the recorder has noted
        // "state 5" before switching.
        exo.initWithUrl(folder.getRoot().toURI() + "missing.wav");
        Media.await(() -> recorder.calls.contains("state 5"));

        manager.switchTo(MultiformFloatingManager.FORM_TYPE_WINDOW);
        // After that switch, no form is on the window and the form type stays -1.
        assertEquals(null, onWindow());
        assertEquals(-1, manager.getShowingFormType());
    }

    @Test
    public void dismissAllAndReleaseDetachTheSurfaceBeforeTheViewsGo() throws Exception {
        showWindowPlaying();
        manager.dismissAll(MultiformFloatingManager.DISMISS_REASON_USER);
        // The surface is detached before the dismiss event, and playback stops.
        assertEquals(List.of("setSurface null", "dismiss 0 reason 0"), events);
        assertFalse(exo.isPlaying());

        manager.switchTo(MultiformFloatingManager.FORM_TYPE_FULLSCREEN);
        deliverSurface();
        events.clear();
        manager.release();
        // Release comes only after the surface is detached and the fullscreen form is dismissed,
        // and no form remains on the window.
        assertEquals(List.of("setSurface null", "dismiss 1 reason 3", "release"), events);
        assertEquals(null, onWindow());
    }

    @Test
    public void aDismissedPlayerShownAgainStartsAFreshShow() throws Exception {
        showWindowPlaying();
        manager.dismissCurrent(MultiformFloatingManager.DISMISS_REASON_USER);
        assertEquals(-1, manager.getShowingFormType());
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_WINDOW);
        deliverSurface();
        manager.dismissAll(MultiformFloatingManager.DISMISS_REASON_USER);
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_FULLSCREEN);
        deliverSurface();
        manager.dismissCurrent(MultiformFloatingManager.DISMISS_REASON_USER);

        // None of the shows after a dismiss carries the switch flag. Each show is preceded by its
        // own surface detach.
        assertEquals(List.of("setSurface null", "dismiss 0 reason 0",
                "setSurface null", "show 0", "type 0", "setSurface set", "setSurface null", "dismiss 0 reason 0",
                "setSurface null", "show 1", "type 1", "setSurface set", "setSurface null", "dismiss 1 reason 0"), events);
        // Each show has its own start, so no stay is unknown (-1).
        assertFalse(stays.contains(-1L));
    }

    /** Hands every call to the player, noting the surface calls and the release in events. */
    private class SurfaceRecorder implements IVideoPlayer {
        /**
         * All calls go through to the wrapped player.
         */
        private final IVideoPlayer player;

        SurfaceRecorder(IVideoPlayer player) {
            this.player = player;
        }

        @Override public void setSurface(Surface surface) {
            events.add("setSurface " + (surface == null ? "null" : "set"));
            player.setSurface(surface);
        }

        @Override public void setSurfaceAsync(Surface surface, SurfaceCallback callback) {
            // Records the same text as setSurface, so the expected lists hold whichever of the two
            // the manager uses.
            events.add("setSurface " + (surface == null ? "null" : "set"));
            player.setSurfaceAsync(surface, callback);
        }

        @Override public void release() {
            events.add("release");
            player.release();
        }

        /**
         * The remaining methods pass straight through without recording.
         */
        @Override public void initWithUrl(String url) { player.initWithUrl(url); }
        @Override public void play() { player.play(); }
        @Override public void pause() { player.pause(); }
        @Override public void stop() { player.stop(); }
        @Override public void setSpeed(float speed) { player.setSpeed(speed); }
        @Override public void setVolume(float volume) { player.setVolume(volume); }
        @Override public float getVolume() { return player.getVolume(); }
        @Override public boolean isPlaying() { return player.isPlaying(); }
        @Override public long getCurrentPosition() { return player.getCurrentPosition(); }
        @Override public long getDuration() { return player.getDuration(); }
        @Override public void seekTo(long ms) { player.seekTo(ms); }
        @Override public void setLoop(boolean loop) { player.setLoop(loop); }
        @Override public void setListener(EXOPlayer.Listener listener) { player.setListener(listener); }
    }
}
