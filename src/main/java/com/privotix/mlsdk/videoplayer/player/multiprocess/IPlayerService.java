/*
 * Defines the Binder contract of the player service, whose single call takes a string and returns
 * a demand player. Proxy writes the interface token and the string, then waits for the reply.
 * Stub.onTransact checks the token, reads the string, calls the implementation and writes the
 * result's binder. The client wraps that binder with IDemandPlayerWrapper.Stub.asInterface, which
 * gives the local object within one process and a Proxy otherwise.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the player service: it hands out one remote demand player per call.
 */
public interface IPlayerService extends IInterface {
    /**
     * Used as the interface token and as the queryLocalInterface key, so it must be identical in
     * client and service.
     */
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerService";

    IDemandPlayerWrapper createDemandPlayer(String sid) throws RemoteException;

    public class Default implements IPlayerService {
        public Default() {
        }

        public IDemandPlayerWrapper createDemandPlayer(String sid) throws RemoteException {
            return null;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IPlayerService {
        /**
         * The client and the service must use the same code for this call.
         */
        static final int TRANSACTION_createDemandPlayer = 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IPlayerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // Returns the Stub itself inside the owning process, or else a Proxy over the
                // binder.
                return iin instanceof IPlayerService ? (IPlayerService) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                // Rejects a parcel whose leading token is not DESCRIPTOR, but only for call codes.
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_createDemandPlayer:
                    String sid = data.readString();
                    IDemandPlayerWrapper _result = this.createDemandPlayer(sid);
                    reply.writeNoException();
                    // A null player is written as a null binder, which
                    // IDemandPlayerWrapper.Stub.asInterface turns back into null for the caller.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayerService {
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

            public IDemandPlayerWrapper createDemandPlayer(String sid) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(sid);
                    // Flags 0 block until the service has created the player and replied.
                    this.mRemote.transact(TRANSACTION_createDemandPlayer, _data, _reply, 0);
                    _reply.readException();
                    // The binder has to be read after readException, matching the stub, which
                    // writes the marker first.
                    return IDemandPlayerWrapper.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
