/*
 * Passes a single success flag from one process to another over Binder. The receiver subclasses
 * Stub, and senders call Stub.asInterface to get either the local object or a Proxy. The Proxy
 * encodes the flag as an int in a one-way transaction, and onTransact decodes it and calls
 * onComplete.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISurfaceCallback extends IInterface {
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.ISurfaceCallback";

    void onComplete(boolean success) throws RemoteException;

    /**
     * No-op default: onComplete ignores its argument, and asBinder returns null, so it has no
     * Binder to send.
     */
    public class Default implements ISurfaceCallback {
        public Default() {
        }

        public void onComplete(boolean success) throws RemoteException {}

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements ISurfaceCallback {
        static final int TRANSACTION_onComplete = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for null, the Stub itself when the binder is in-process, and otherwise a
         * new Proxy over the remote binder.
         */
        public static ISurfaceCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin instanceof ISurfaceCallback ? (ISurfaceCallback) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes are checked against DESCRIPTOR, matching the token each Proxy call
            // writes first.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onComplete:
                    // Any non-zero int reads as true. The Proxy writes 1 for true and 0 for false,
                    // so true becomes 1 and then true again, and false becomes 0 and then false.
                    boolean success = data.readInt() != 0;
                    this.onComplete(success);
                    // No reply is written, because the call is one-way and reply arrives null.
                    return true;
                default:
                    // Other codes, including system ones, go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ISurfaceCallback {
            /**
             * The remote binder that transact is called on; asBinder returns it so the callback
             * can be passed on.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * FLAG_ONEWAY makes the call one-way. It returns at once, without waiting for onComplete on
             * the other side or seeing its exceptions. The data parcel is recycled even when
             * transact throws.
             */
            public void onComplete(boolean success) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(success ? 1 : 0);
                    this.mRemote.transact(TRANSACTION_onComplete, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
