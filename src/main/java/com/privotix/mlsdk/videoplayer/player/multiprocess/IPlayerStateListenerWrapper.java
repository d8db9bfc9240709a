package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback carrying player events across processes. Every payload starts with the mediaId
 * long, so the receiver can tell which media item an event belongs to.
 */
public interface IPlayerStateListenerWrapper extends IInterface {
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper";

    public void onReady(long mediaId, int width, int height) throws RemoteException;

    public void onPlayerStateChanged(long mediaId, int code, int state, String exception) throws RemoteException;

    public void onLoadStateChanged(long mediaId, int isLoading) throws RemoteException;

    public void onVideoSizeChanged(long mediaId, int width, int height) throws RemoteException;

    public void onPositionChanged(long mediaId, long positionUs) throws RemoteException;

    /**
     * No-op implementation. asBinder returns null, so an instance cannot be passed through a
     * Binder call.
     */
    public class Default implements IPlayerStateListenerWrapper {
        public Default() {
        }

        public void onReady(long mediaId, int width, int height) throws RemoteException {
        }

        public void onPlayerStateChanged(long mediaId, int playWhenReady, int playbackState, String exception) throws RemoteException {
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
         * These codes are the wire contract. Proxy sends them and onTransact dispatches on them,
         * so both ends must use the same numbers. Renumbering breaks any peer built against the
         * old values.
         */
        static final int TRANSACTION_onReady = 1;
        static final int TRANSACTION_onPlayerStateChanged = 2;
        static final int TRANSACTION_onLoadStateChanged = 3;
        static final int TRANSACTION_onVideoSizeChanged = 4;
        static final int TRANSACTION_onPositionChanged = 5;

        public Stub() {
            this.attachInterface(this, "com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
        }

        /**
         * Returns the object itself when the binder lives in this process, so calls stay direct.
         * Otherwise it wraps the binder in a Proxy that marshals every call. Null in gives null
         * out.
         */
        public static IPlayerStateListenerWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
                return (IPlayerStateListenerWrapper) (iin != null && iin instanceof IPlayerStateListenerWrapper ? (IPlayerStateListenerWrapper) iin : new Proxy(obj));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only codes in the user call range carry an interface token. Codes above it arrive
            // without one and must skip the check.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
            }

            switch (code) {
                // Descriptor query: the reply is the descriptor string, with no token check.
                case 1598968902:
                    reply.writeString("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
                    return true;
                // One-way call: the Proxy passes no reply parcel, so nothing may be written to
                // reply here.
                case TRANSACTION_onPositionChanged:
                    // Reads must follow the Proxy's write order exactly: mediaId, then positionUs.
                    long _arg0 = data.readLong();
                    long _arg;
                    _arg = data.readLong();
                    this.onPositionChanged(_arg0, _arg);
                    return true;
                case TRANSACTION_onVideoSizeChanged:
                    _arg0 = data.readLong();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.onVideoSizeChanged(_arg0, _arg1, _arg2);
                    // Synchronous calls end with writeNoException, so the Proxy's readException
                    // returns normally.
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onLoadStateChanged:
                    _arg0 = data.readLong();
                    int _arg1_ = data.readInt();
                    this.onLoadStateChanged(_arg0, _arg1_);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onPlayerStateChanged:
                    _arg0 = data.readLong();
                    int _arg1__ = data.readInt();
                    int _arg2_ = data.readInt();
                    // Null when the sender passed no exception text.
                    String _arg3 = data.readString();
                    this.onPlayerStateChanged(_arg0, _arg1__, _arg2_, _arg3);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onReady:
                    _arg0 = data.readLong();
                    int _arg1___ = data.readInt();
                    int _arg2__ = data.readInt();
                    this.onReady(_arg0, _arg1___, _arg2__);
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IPlayerStateListenerWrapper {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper";
            }

            /**
             * Blocks the caller until the remote handler returns. readException rethrows an
             * exception reported by the other side. Both parcels are recycled in finally, even
             * when transact throws.
             */
            public void onReady(long mediaId, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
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

            public void onPlayerStateChanged(long mediaId, int code, int state, String exception) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
                    _data.writeLong(mediaId);
                    _data.writeInt(code);
                    _data.writeInt(state);
                    _data.writeString(exception);
                    this.mRemote.transact(TRANSACTION_onPlayerStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onLoadStateChanged(long mediaId, int isLoading) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
                    _data.writeLong(mediaId);
                    _data.writeInt(isLoading);
                    this.mRemote.transact(TRANSACTION_onLoadStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            public void onVideoSizeChanged(long mediaId, int width, int height) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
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
             * Flag 1 makes this call one-way. It returns without waiting for the listener, so a
             * slow receiver never stalls the sender, and remote exceptions are never seen here. No
             * reply parcel is obtained.
             */
            public void onPositionChanged(long mediaId, long positionUs) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.privotix.mlsdk.videoplayer.player.multiprocess.IPlayerStateListenerWrapper");
                    _data.writeLong(mediaId);
                    _data.writeLong(positionUs);
                    this.mRemote.transact(TRANSACTION_onPositionChanged, _data, null, 1);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
