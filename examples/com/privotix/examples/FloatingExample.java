/*
 * Runs a MultiformFloatingManager through its forms on a Robolectric activity and prints what each
 * step leaves behind. run builds the activity, a looping EXOPlayer on a generated wav file and the
 * manager, then alternates manager calls with step. After each switchTo, deliverSurface finds the
 * form now on top of the decor view and hands its SurfaceView to Media, so each switch and its
 * surface delivery must stay paired in that order. The fields are set in run before any helper
 * reads them, and step reports the manager, the player and the overlay together.
 */
package com.privotix.examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privotix.mlsdk.videoplayer.floating.FloatingPlayerVisibleListener;
import com.privotix.mlsdk.videoplayer.floating.MultiformFloatingManager;
import com.privotix.mlsdk.videoplayer.player.Media;
import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The floating player over an activity, in Robolectric: window, play, fullscreen, a user's
 * dismissal and release, printing the forms after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class FloatingExample {
    private Activity activity;
    private MultiformFloatingManager manager;
    private EXOPlayer player;
    private TextView overlay;

    /**
     * Returns the decor view's last child, which is drawn on top, only when its simple class name
     * ends in PlayerView; any other top child, such as the activity's content, gives null.
     */
    private View onWindow() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last.getClass().getSimpleName().endsWith("PlayerView") ? last : null;
    }

    /**
     * Depth-first search in child order that returns the first SurfaceView found; a null view or a
     * tree without one gives null, since instanceof is false for null.
     */
    private static SurfaceView surfaceViewIn(View view) {
        if (view instanceof SurfaceView) return (SurfaceView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SurfaceView found = surfaceViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The system's part: the form on the window gets its surface. */
    private void deliverSurface() {
        Media.deliverSurface(surfaceViewIn(onWindow()));
    }

    private void step(String name) throws InterruptedException {
        // Five rounds of 10 ms of main-looper time and 5 ms of real sleep, 50 ms of looper time in
        // all, so posted UI work runs and the player's own threads get wall time to act.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        View form = onWindow();
        System.out.println(name + ": showing type " + manager.getShowingFormType()
                + ", on the window " + (form == null ? "nothing" : form.getClass().getSimpleName())
                + ", playing " + player.isPlaying() + " at " + player.getCurrentPosition() + " ms, window overlay " + (overlay.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + ", location " + Arrays.toString(manager.getLocationArray()));
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        File dir = Files.createTempDirectory("floating").toFile();
        player = new EXOPlayer(activity);
        player.setLoop(true);
        player.initWithUrl(Media.wav(dir, 60000).toURI().toString());
        // Blocks until the player reports a positive duration, so the manager is built on a
        // prepared player.
        Media.await(() -> player.getDuration() > 0);

        manager = new MultiformFloatingManager(activity, player, 40, 60, 1280, 720);
        overlay = new TextView(activity);
        overlay.setText("Overlay");
        overlay.setTextColor(Color.WHITE);
        // The overlay and close view are given for the window form only; the fullscreen form gets
        // none here.
        manager.setOverlayView(MultiformFloatingManager.FORM_TYPE_WINDOW, overlay);
        TextView close = new TextView(activity);
        close.setText("Close");
        manager.setCloseView(MultiformFloatingManager.FORM_TYPE_WINDOW, close);
        manager.setOnTypeChangeListener(type -> System.out.println("  onTypeChanged " + type));
        manager.setFloatingPlayerVisibleListener(new FloatingPlayerVisibleListener() {
            @Override public void onShow(int formType, boolean isSwitch) {
                System.out.println("  onShow form " + formType + ", switch " + isSwitch);
            }

            @Override public void onDismiss(int formType, int reason, long stay, double position, double duration) {
                System.out.println("  onDismiss form " + formType + ", reason " + reason + ", stayed " + stay
                        + " ms, position " + position + " s of " + duration + " s");
            }
        });

        manager.switchTo(MultiformFloatingManager.FORM_TYPE_WINDOW);
        // The form just shown gets its surface before step runs the looper.
        deliverSurface();
        step("switchTo(WINDOW)");
        manager.play();
        step("play");
        // Switching changes the form on top of the window, so its surface is delivered again.
        manager.switchTo(MultiformFloatingManager.FORM_TYPE_FULLSCREEN);
        deliverSurface();
        step("switchTo(FULLSCREEN)");
        manager.dismissCurrent(MultiformFloatingManager.DISMISS_REASON_USER);
        step("dismissCurrent(USER)");
        manager.release();
        step("release");
    }
}
