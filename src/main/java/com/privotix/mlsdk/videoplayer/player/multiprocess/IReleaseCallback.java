package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback signalling that a release has finished. Its payload is only the interface token.
 */
public interface IReleaseCallback extends IInterface {
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback";

    void onReleased() throws RemoteException;

    /**
     * No-op implementation. asBinder returns null, so an instance cannot be passed through a
     * Binder call.
     */
    public class Default implements IReleaseCallback {
        public Default() {
        }

        public void onReleased() throws RemoteException {}

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IReleaseCallback {
        static final int TRANSACTION_onReleased = 1;

        public Stub() {
            this.attachInterface(this, "com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback");
        }

        /**
         * A binder from this process comes back as the object itself; a remote one is wrapped in a
         * Proxy. Null in gives null out.
         */
        public static IReleaseCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback");
                return (IReleaseCallback) (iin != null && iin instanceof IReleaseCallback ? (IReleaseCallback) iin : new Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user call codes carry a token to check. Higher codes skip enforcement.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback");
            }

            switch (code) {
                case 1598968902:
                    reply.writeString("com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback");
                    return true;
                // One-way call: the Proxy passes null as reply, so nothing is written back.
                case TRANSACTION_onReleased:
                    this.onReleased();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IReleaseCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback";
            }

            /**
             * Flag 1 makes the call one-way. The sender does not wait for onReleased to run and
             * never sees its exceptions.
             */
            public void onReleased() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback");
                    this.mRemote.transact(TRANSACTION_onReleased, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
