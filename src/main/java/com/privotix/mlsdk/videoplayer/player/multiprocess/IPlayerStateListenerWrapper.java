/*
 * Carries player events for a media item across a Binder boundary: ready, state change, load
 * state, video size and playback position. A sender gets an implementation from Stub.asInterface.
 * In the same process this is the listener object itself; otherwise it is a Proxy that packs the
 * arguments into a Parcel and calls transact. On the receiving side, Stub.onTransact unpacks the
 * Parcel in the same order and calls the matching method on the concrete subclass. Four of the
 * calls block until the listener returns, while onPositionChanged is one-way.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method takes a long mediaId first, which both sides pass through unchanged.
 */
public interface IPlayerStateListenerWrapper extends IInterface {
    /**
     * Each Proxy call writes this string as the interface token, Stub.onTransact checks it, and
     * queryLocalInterface is keyed by it, so both processes must hold the same value.
     */
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper";

    public void onReady(long mediaId, int width, int height) throws RemoteException;

    public void onPlayerStateChanged(long mediaId, int state, int errCode, String exception) throws RemoteException;

    public void onLoadStateChanged(long mediaId, int isLoading) throws RemoteException;

    public void onVideoSizeChanged(long mediaId, int width, int height) throws RemoteException;

    public void onPositionChanged(long mediaId, long positionUs) throws RemoteException;

    /**
     * No-op implementation: every callback does nothing and asBinder returns null, so it has no
     * Binder of its own.
     */
    public class Default implements IPlayerStateListenerWrapper {
        public Default() {
        }

        public void onReady(long mediaId, int width, int height) throws RemoteException {
        }

        public void onPlayerStateChanged(long mediaId, int state, int errCode, String exception) throws RemoteException {
        }

        public void onLoadStateChanged(long mediaId, int isLoading) throws RemoteException {
        }

        public void onVideoSizeChanged(long mediaId, int width, int height) throws RemoteException {
        }

        public void onPositionChanged(long mediaId, long positionUs) throws RemoteException {
        }

        public IBinder asBinder() {
            return null;
        }
    }

    public abstract static class Stub extends Binder implements IPlayerStateListenerWrapper {
        /**
         * Proxy uses these codes when sending and onTransact uses them to dispatch, so a code that
         * differs between the two sides reaches the wrong method or falls through to
         * super.onTransact. The codes start at 1, which is FIRST_CALL_TRANSACTION, so all of them
         * lie in the range where the interface token is enforced.
         */
        static final int TRANSACTION_onReady = 1;
        static final int TRANSACTION_onPlayerStateChanged = 2;
        static final int TRANSACTION_onLoadStateChanged = 3;
        static final int TRANSACTION_onVideoSizeChanged = 4;
        static final int TRANSACTION_onPositionChanged = 5;

        public Stub() {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface on it
            // returns the object itself and asInterface can skip the Proxy in-process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. Otherwise it returns the local object when the binder
         * lives in this process, else a new Proxy wrapping the remote binder, so each call with a
         * remote binder makes a fresh Proxy.
         */
        public static IPlayerStateListenerWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin instanceof IPlayerStateListenerWrapper ? (IPlayerStateListenerWrapper) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only call codes carry the token that Proxy writes first; INTERFACE_TRANSACTION and
            // other system codes lie outside this range and are not checked. enforceInterface
            // throws when the token does not match DESCRIPTOR.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers a descriptor query with the interface name, without reading anything
                    // from data.
                    reply.writeString(DESCRIPTOR);
                    return true;
                // One-way call: reply is null for FLAG_ONEWAY transactions, so this case writes
                // nothing to it, unlike the other cases.
                case TRANSACTION_onPositionChanged:
                    // Reads must match the Proxy's write order: two longs, mediaId then
                    // positionUs.
                    long mediaId = data.readLong();
                    long positionUs = data.readLong();
                    this.onPositionChanged(mediaId, positionUs);
                    return true;
                case TRANSACTION_onVideoSizeChanged:
                    mediaId = data.readLong();
                    int width = data.readInt();
                    int height = data.readInt();
                    this.onVideoSizeChanged(mediaId, width, height);
                    // writeNoException writes the header that the Proxy's readException reads to
                    // learn whether the call threw.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLoadStateChanged:
                    mediaId = data.readLong();
                    int isLoading = data.readInt();
                    this.onLoadStateChanged(mediaId, isLoading);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPlayerStateChanged:
                    mediaId = data.readLong();
                    // The order long, int, int, String matches Proxy.onPlayerStateChanged. The
                    // String may be null, and Parcel carries it back as null.
                    int state = data.readInt();
                    int errCode = data.readInt();
                    String exception = data.readString();
                    this.onPlayerStateChanged(mediaId, state, errCode, exception);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onReady:
                    mediaId = data.readLong();
                    width = data.readInt();
                    height = data.readInt();
                    this.onReady(mediaId, width, height);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which handles the system codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayerStateListenerWrapper {
            /**
             * The remote binder that every call goes through; asBinder hands it back so the
             * listener can be passed on or compared.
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
             * Synchronous call: flags 0 blocks until the remote onTransact returns, then
             * readException rethrows any exception the listener side reported. Both parcels come
             * from the pool and are recycled in finally, even if transact throws.
             */
            public void onReady(long mediaId, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(mediaId);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    this.mRemote.transact(TRANSACTION_onReady, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Example: onPlayerStateChanged(7, 3, 0, null) writes the token, then 7L, 3, 0 and a
             * null string. Stub reads the same four values back and passes them to its own
             * onPlayerStateChanged.
             */
            public void onPlayerStateChanged(long mediaId, int state, int errCode, String exception) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(mediaId);
                    _data.writeInt(state);
                    _data.writeInt(errCode);
                    _data.writeString(exception);
                    this.mRemote.transact(TRANSACTION_onPlayerStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * isLoading travels as a plain int and reaches the listener unchanged; neither side
             * converts it to a boolean.
             */
            public void onLoadStateChanged(long mediaId, int isLoading) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(mediaId);
                    _data.writeInt(isLoading);
                    this.mRemote.transact(TRANSACTION_onLoadStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * Has the same parcel layout as onReady (long, int, int), so only the transaction code
             * tells the two calls apart.
             */
            public void onVideoSizeChanged(long mediaId, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(mediaId);
                    _data.writeInt(width);
                    _data.writeInt(height);
                    this.mRemote.transact(TRANSACTION_onVideoSizeChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            /**
             * FLAG_ONEWAY makes this call one-way. It returns without waiting for the listener, so a
             * slow receiver never stalls the sender, and remote exceptions are never seen here. No
             * reply parcel is obtained.
             */
            public void onPositionChanged(long mediaId, long positionUs) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeLong(mediaId);
                    _data.writeLong(positionUs);
                    this.mRemote.transact(TRANSACTION_onPositionChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
