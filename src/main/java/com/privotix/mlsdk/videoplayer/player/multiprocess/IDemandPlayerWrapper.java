/*
 * Defines the Binder contract for one remote demand player and both of its ends. Proxy turns each
 * call into a transaction on the remote IBinder, and Stub.onTransact reads the same parcel back
 * and calls the local implementation. Each request parcel starts with DESCRIPTOR as its interface
 * token, then the arguments in a fixed order that writer and reader must share. The reply holds an
 * exception marker and, for getDemandBehaviour, a binder. Listeners and callbacks cross as binders
 * and are wrapped again on the receiving side by their own Stub.asInterface.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.Surface;

/**
 * Binder interface of one remote demand player: its behaviour (playback calls), its state
 * listeners, its surface and its release.
 */
public interface IDemandPlayerWrapper extends IInterface {
    /**
     * Serves both as the interface token written first into every request and as the key for
     * queryLocalInterface. If one side changes it alone, enforceInterface rejects the calls.
     */
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IDemandPlayerWrapper";

    /**
     * When the implementation returns null, the stub writes a null binder in its place.
     */
    IDemandPlayerBehaviourWrapper getDemandBehaviour() throws RemoteException;

    void addStateListener(IPlayerStateListenerWrapper listener) throws RemoteException;

    void removeStateListener(IPlayerStateListenerWrapper listener) throws RemoteException;

    void setSurface(Surface surface) throws RemoteException;

    void setSurfaceAsync(Surface surface, ISurfaceCallback callback) throws RemoteException;

    void release(IReleaseCallback callback) throws RemoteException;

    /**
     * Every method does nothing, and the getter and asBinder return null. An instance therefore
     * has no binder and cannot be passed across processes.
     */
    public class Default implements IDemandPlayerWrapper {
        public Default() {
        }

        public IDemandPlayerBehaviourWrapper getDemandBehaviour() throws RemoteException {
            return null;
        }

        public void addStateListener(IPlayerStateListenerWrapper listener) throws RemoteException {}

        public void removeStateListener(IPlayerStateListenerWrapper listener) throws RemoteException {}

        public void setSurface(Surface surface) throws RemoteException {}

        public void setSurfaceAsync(Surface surface, ISurfaceCallback callback) throws RemoteException {}

        public void release(IReleaseCallback callback) throws RemoteException {}

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IDemandPlayerWrapper {
        /**
         * The proxy and the stub must agree on these codes. Renumbering one side sends calls to
         * the wrong case or to super.onTransact.
         */
        static final int TRANSACTION_getDemandBehaviour = 1;
        static final int TRANSACTION_addStateListener = 2;
        static final int TRANSACTION_removeStateListener = 3;
        static final int TRANSACTION_setSurface = 4;
        static final int TRANSACTION_setSurfaceAsync = 5;
        static final int TRANSACTION_release = 6;

        public Stub() {
            // Registers this object under DESCRIPTOR, so asInterface called in the same process
            // finds it through queryLocalInterface.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder owned by this process gives the Stub itself, so calls
         * skip parceling. Any other binder gets a new Proxy.
         */
        public static IDemandPlayerWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin instanceof IDemandPlayerWrapper ? (IDemandPlayerWrapper) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Checks the token that the proxy wrote first. The check runs only for call codes, so
            // system codes such as INTERFACE_TRANSACTION are answered without a token.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getDemandBehaviour:
                    IDemandPlayerBehaviourWrapper _result = this.getDemandBehaviour();
                    // The no-exception marker must come before the result, because the proxy calls
                    // readException before it reads the binder.
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                case TRANSACTION_addStateListener:
                    this.addStateListener(IPlayerStateListenerWrapper.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_removeStateListener:
                    this.removeStateListener(IPlayerStateListenerWrapper.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSurface:
                    // A leading 0 stands for a null surface.
                    Surface surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    this.setSurface(surface);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setSurfaceAsync:
                    surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    // The callback binder is read after the surface because the proxy writes it in
                    // that order.
                    ISurfaceCallback callback = ISurfaceCallback.Stub.asInterface(data.readStrongBinder());
                    this.setSurfaceAsync(surface, callback);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_release:
                    this.release(IReleaseCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                default:
                    // Codes that no case matches, including unknown ones, fall to Binder's default
                    // handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Client-side implementation. Each method packs its arguments, blocks in transact and
         * unpacks the reply.
         */
        private static class Proxy implements IDemandPlayerWrapper {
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

            public IDemandPlayerBehaviourWrapper getDemandBehaviour() throws RemoteException {
                // Both parcels come from the pool, and the finally block returns them even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a two-way call, so transact returns only after the remote
                    // method has run and replied.
                    this.mRemote.transact(TRANSACTION_getDemandBehaviour, _data, _reply, 0);
                    // Rethrows here any exception the stub wrote into the reply. Otherwise it
                    // moves past the marker to the result.
                    _reply.readException();
                    return IDemandPlayerBehaviourWrapper.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void addStateListener(IPlayerStateListenerWrapper listener) throws RemoteException {
                // A null listener is sent as a null binder, and the stub's asInterface then hands
                // null to the implementation.
                transactBinder(TRANSACTION_addStateListener, listener != null ? listener.asBinder() : null);
            }

            public void removeStateListener(IPlayerStateListenerWrapper listener) throws RemoteException {
                transactBinder(TRANSACTION_removeStateListener, listener != null ? listener.asBinder() : null);
            }

            public void setSurface(Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeSurface(_data, surface);
                    // The whole call waits for the reply.
                    this.mRemote.transact(TRANSACTION_setSurface, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void setSurfaceAsync(Surface surface, ISurfaceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    writeSurface(_data, surface);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Also sent with flags 0, so this call too waits until the remote
                    // setSurfaceAsync returns. Any later result can only come through the
                    // callback.
                    this.mRemote.transact(TRANSACTION_setSurfaceAsync, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void release(IReleaseCallback callback) throws RemoteException {
                transactBinder(TRANSACTION_release, callback != null ? callback.asBinder() : null);
            }

            /**
             * A call whose only argument is a binder (a listener or a callback).
             */
            private void transactBinder(int code, IBinder binder) throws RemoteException {
                // Shared by addStateListener, removeStateListener and release, whose parcels hold
                // the token and one binder, in that order.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder(binder);
                    this.mRemote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Marks presence with an int. A surface gives 1 followed by the surface's own parcel
             * data, and null gives just 0, which the stub reads back as null.
             */
            private static void writeSurface(Parcel data, Surface surface) {
                if (surface != null) {
                    data.writeInt(1);
                    surface.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }
        }
    }
}
