/*
 * Drives LocalDemandPlayer against a DemandPlayerService made in-process. The @Before step builds
 * the service and registers its binder with the application shadow, so bindService hands it to the
 * player's connection. Tests then play a WAV, fake a dead service or a failed setup by calling the
 * ServiceConnection callbacks directly, and talk to the service's player wrapper over binder
 * interfaces. They also check release recovery. Recorder or StateCalls collect listener calls from
 * the player's threads, while Media.await waits for them.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class LocalDemandPlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), DemandPlayerService.class);
    private IBinder serviceBinder;

    /** The system's part: create the service and hand its binder to whoever binds it. */
    @Before
    public void bindableService() {
        DemandPlayerService service = Robolectric.buildService(DemandPlayerService.class).create().get();
        serviceBinder = service.onBind(new Intent());
        // Robolectric does no binding itself; this makes any bindService for the component receive
        // serviceBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(component, serviceBinder);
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

        // Reaching state 2 shows that the calls queued before the connection ran once it came up.
        Media.await(() -> recorder.calls.contains("state 2"));
        // The WAV has no picture, so ready reports 0x0.
        assertTrue(recorder.calls.contains("ready 0x0"));
        assertTrue(player.isPlaying());
        assertEquals(1000, player.getDuration());

        // A one-element array lets the lambda set the flag, since locals a lambda captures must be
        // effectively final.
        boolean[] released = {false};
        player.releaseAsync(() -> released[0] = true);
        Media.await(() -> released[0]);
        // Once the callback has run, the player holds no service connection.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void aDeadServiceIsReportedAsState5() throws Exception {
        LocalDemandPlayer player = new LocalDemandPlayer(app);
        Media.Recorder recorder = new Media.Recorder();
        player.setListener(recorder);
        player.initWithUrl(Media.wav(folder.getRoot(), 1000).toURI().toString());
        // Waiting for state 1 makes sure the connection is up before it is torn down.
        Media.await(() -> recorder.calls.contains("state 1"));

        // Calling onServiceDisconnected directly plays the system's part when the service's
        // process dies.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(component);
        }
        // Runs what the disconnect posted to the main looper before the last call is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("state 5", recorder.calls.get(recorder.calls.size() - 1));
    }

    @Test
    public void aFailedSetupIsReportedAndTheCallsWaitForTheNextConnection() throws Exception {
        // The player's process dies right after the service made it.
        Binder dead = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        };
        // Overrides the @Before registration: this service hands out a player whose binder throws
        // DeadObjectException on every transaction.
        shadowOf(app).setComponentNameAndServiceForBindService(component, new IPlayerService.Stub() {
            @Override public IDemandPlayerWrapper createDemandPlayer(String sid) {
                return IDemandPlayerWrapper.Stub.asInterface(dead);
            }
        });
        LocalDemandPlayer player = new LocalDemandPlayer(app);
        Media.Recorder recorder = new Media.Recorder();
        player.setListener(recorder);
        player.initWithUrl(Media.wav(folder.getRoot(), 1000).toURI().toString());
        // Lets the connection and the failing setup run.
        shadowOf(Looper.getMainLooper()).idle();
        player.setLoop(true);
        player.play();
        shadowOf(Looper.getMainLooper()).idle();
        // Only the failure is reported; setLoop and play have had no effect yet.
        assertEquals(List.of("state 5"), recorder.calls);

        // Reconnecting with the real service binder must carry out the held calls, which brings
        // state 2.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceConnected(component, serviceBinder);
        }
        Media.await(() -> recorder.calls.contains("state 2"));
        player.release();
    }

    @Test
    public void aRemoteListenerIsRemovedByItsBinder() throws Exception {
        // Goes straight to the service binder, without LocalDemandPlayer, to reach the wrapper's
        // listener list.
        IDemandPlayerWrapper wrapper = IPlayerService.Stub.asInterface(serviceBinder).createDemandPlayer("remote");
        StateCalls client = new StateCalls();
        StateCalls last = new StateCalls();
        // The client's binder as seen from another process: each call brings a new proxy for it.
        Binder remote = new Binder() {
            @Override protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Hands every transaction to the client stub, so client records whatever the
                // service sends through a proxy.
                return client.onTransact(code, data, reply, flags);
            }
        };
        wrapper.addStateListener(IPlayerStateListenerWrapper.Stub.asInterface(remote));
        // Told after the client, so once it has a state the client has had it too.
        wrapper.addStateListener(last);
        String url = Media.wav(folder.getRoot(), 1000).toURI().toString();
        wrapper.getDemandBehaviour().setUrl(url, 1, false);
        Media.await(() -> last.states.contains(1));
        // The proxied client saw the same states as the local listener.
        assertEquals(last.states, client.states);

        // This is a fresh proxy over the same binder, so removal has to match by binder rather
        // than by the object that was added.
        wrapper.removeStateListener(IPlayerStateListenerWrapper.Stub.asInterface(remote));
        // The number of states so far. After the next setUrl, last grows while client must stay at
        // this count.
        int told = last.states.size();
        wrapper.getDemandBehaviour().setUrl(url, 2, false);
        Media.await(() -> last.states.size() > told);
        assertEquals(told, client.states.size());
        wrapper.release(null);
    }

    @Test
    public void unfinishedReleasesAreRetriedWhenAPlayerIsCreated() {
        // Both runnables bump the same counter, so it counts runs of either.
        AtomicInteger retries = new AtomicInteger();
        Runnable pending = retries::incrementAndGet;
        Runnable done = retries::incrementAndGet;
        PlayerReleaseRecovery.track(pending);
        PlayerReleaseRecovery.track(done);
        PlayerReleaseRecovery.complete(done);

        // Creating a player is what retries tracked releases, and only pending is still unfinished
        // here.
        new LocalDemandPlayer(app).release();
        shadowOf(Looper.getMainLooper()).idle();
        // One run: pending was retried, while done, already completed, was not.
        assertEquals(1, retries.get());
        // Completes pending as well, just as done was completed before the player was made.
        PlayerReleaseRecovery.complete(pending);
    }

    /** Notes each player state it is told of. */
    private static class StateCalls extends IPlayerStateListenerWrapper.Stub {
        /**
         * A copy-on-write list lets binder threads add states while the test thread reads them.
         */
        final List<Integer> states = new CopyOnWriteArrayList<>();

        @Override public void onPlayerStateChanged(long id, int state, int code, String error) {
            states.add(state);
        }

        @Override public void onReady(long id, int width, int height) {}
        @Override public void onLoadStateChanged(long id, int loading) {}
        @Override public void onVideoSizeChanged(long id, int width, int height) {}
        @Override public void onPositionChanged(long id, long ms) {}
    }
}
