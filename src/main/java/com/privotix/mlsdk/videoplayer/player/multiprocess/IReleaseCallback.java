/*
 * Sends a one-shot release notice across Binder with no arguments. The side being notified
 * subclasses Stub, and the sender wraps the binder with Stub.asInterface, getting the object
 * itself in-process or a Proxy otherwise. The Proxy sends a one-way transaction, and onTransact
 * calls onReleased when it arrives.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IReleaseCallback extends IInterface {
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IReleaseCallback";

    void onReleased() throws RemoteException;

    /**
     * No-op callback whose asBinder returns null, usable where an IReleaseCallback is required but
     * no Binder exists.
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
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A same-process binder gives the Stub itself, so onReleased
         * then runs directly on the caller's thread with no transaction.
         */
        public static IReleaseCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin instanceof IReleaseCallback ? (IReleaseCallback) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes get the token check; the Proxy writes the token before anything
            // else.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onReleased:
                    // data holds only the token, so nothing else is read. No reply is written
                    // because one-way calls arrive with a null reply.
                    this.onReleased();
                    return true;
                default:
                    // Other codes, including the system ones, are handled by Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IReleaseCallback {
            /**
             * The remote binder passed to transact; asBinder returns it so the callback can be
             * handed on.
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
             * FLAG_ONEWAY makes the call one-way. The sender does not wait for onReleased to run and
             * never sees its exceptions.
             */
            public void onReleased() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(TRANSACTION_onReleased, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
