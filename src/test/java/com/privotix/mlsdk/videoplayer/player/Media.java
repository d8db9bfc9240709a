package com.privotix.mlsdk.videoplayer.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.privotix.mlsdk.videoplayer.player.exoplayer.EXOPlayer;

import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Media the tests make themselves, and the waiting that a player on real threads needs. */
public final class Media {
    private Media() {}

    /** A silent 16-bit mono PCM WAV of the given length. */
    public static File wav(File dir, int millis) throws IOException {
        int rate = 8000;
        int dataSize = rate * millis / 1000 * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes()).putInt(dataSize);
        File file = new File(dir, "tone.wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** Runs the main looper and lets real time pass until the condition holds, or fails. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The system's part, which Robolectric leaves out: the view gets a new surface. */
    public static void deliverSurface(SurfaceView view) {
        Surface surface = new Surface(new SurfaceTexture(0));
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override public Surface getSurface() {
                return surface;
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 360);
        }
    }

    /** Records every listener call as text, e.g. "state 2" or "ready 0x0". */
    public static class Recorder implements EXOPlayer.Listener {
        public final List<String> calls = new CopyOnWriteArrayList<>();

        @Override public void onVideoSizeChanged(long sourceId, int width, int height) {
            calls.add("size " + width + "x" + height);
        }

        @Override public void onStateChanged(long sourceId, int state, int errCode, String errMsg) {
            calls.add("state " + state);
        }

        @Override public void onLoadStateChanged(long sourceId, int loadState) {
            calls.add("load " + loadState);
        }

        @Override public void onReady(long sourceId, int videoWidth, int videoHeight) {
            calls.add("ready " + videoWidth + "x" + videoHeight);
        }
    }
}
