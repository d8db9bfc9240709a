package com.privotix.mlsdk.videoplayer.player.multiprocess.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.privotix.mlsdk.videoplayer.player.multiprocess.IDemandPlayerWrapper;
import com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerService;

/**
 * The player service, declared in its own process: every createDemandPlayer call gets a new
 * DemandPlayerWrapper, which drives one EXOPlayer on the shared player thread.
 */
public class DemandPlayerService extends Service {
    private static final String TAG = "GMVPReplica.Service";

    private final IPlayerService.Stub mBinder = new IPlayerService.Stub() {
        @Override
        public IDemandPlayerWrapper createDemandPlayer(String sid) {
            Log.i(TAG, "createDemandPlayer sid=" + sid);
            return new DemandPlayerWrapper(DemandPlayerService.this, getPackageName());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
