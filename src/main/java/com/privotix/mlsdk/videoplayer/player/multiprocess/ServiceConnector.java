package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.privotix.mlsdk.videoplayer.player.multiprocess.service.DemandPlayerService;

/**
 * Binds the player service, which runs in its own process, and tells the callback when its
 * binder arrives and when that process goes away.
 */
public class ServiceConnector {
    private static final String TAG = "GMVPReplica.Connector";

    public interface Callback {
        void onConnected(IPlayerService service);

        void onDisconnected();
    }

    private final Callback mCallback;
    private Context mContext;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mCallback.onConnected(IPlayerService.Stub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mCallback.onDisconnected();
        }
    };

    public ServiceConnector(Callback callback) {
        mCallback = callback;
    }

    public void connect(Context context) {
        if (mContext != null) return;
        if (context.bindService(new Intent(context, DemandPlayerService.class), mConnection, Context.BIND_AUTO_CREATE)) {
            mContext = context;
        } else {
            Log.e(TAG, "bindService failed");
        }
    }

    /**
     * Unbinds once; a second call, or one without a binding, does nothing.
     */
    public void disconnect() {
        if (mContext == null) return;
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "unbindService failed", e);
        }
        mContext = null;
    }
}
