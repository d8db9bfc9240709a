package com.privotix.mlsdk.videoplayer.player.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import com.privotix.mlsdk.videoplayer.player.Media;
import com.privotix.mlsdk.videoplayer.player.PlayerReleaseRecovery;
import com.privotix.mlsdk.videoplayer.player.multiprocess.service.DemandPlayerService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalDemandPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), DemandPlayerService.class);

    /** The system's part: create the service and hand its binder to whoever binds it. */
    @Before
    public void bindableService() {
        DemandPlayerService service = Robolectric.buildService(DemandPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.onBind(new Intent()));
    }

    @Test
    public void playsThroughTheServiceAndReleases() throws Exception {
        LocalDemandPlayer player = new LocalDemandPlayer(app);
        Media.Recorder recorder = new Media.Recorder();
        player.setListener(recorder);
        // Made before the service connects, so they wait in the queue.
        player.initWithUrl(Media.wav(folder.getRoot(), 1000).toURI().toString());
        player.setLoop(true);
        player.play();

        Media.await(() -> recorder.calls.contains("state 2"));
        assertTrue(recorder.calls.contains("ready 0x0"));
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getDuration());

        boolean[] released = {false};
        player.releaseAsync(() -> released[0] = true);
        Media.await(() -> released[0]);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aDeadServiceIsReportedAsState5() throws Exception {
        LocalDemandPlayer player = new LocalDemandPlayer(app);
        Media.Recorder recorder = new Media.Recorder();
        player.setListener(recorder);
        player.initWithUrl(Media.wav(folder.getRoot(), 1000).toURI().toString());
        Media.await(() -> recorder.calls.contains("state 1"));

        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state 5", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void unfinishedReleasesAreRetriedWhenAPlayerIsCreated() {
        AtomicInteger retries = new AtomicInteger();
        Runnable pending = retries::incrementAndGet;
        Runnable done = retries::incrementAndGet;
        PlayerReleaseRecovery.track(pending);
        PlayerReleaseRecovery.track(done);
        PlayerReleaseRecovery.complete(done);

        new LocalDemandPlayer(app).release();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, retries.get());
        PlayerReleaseRecovery.complete(pending);
    }
}
