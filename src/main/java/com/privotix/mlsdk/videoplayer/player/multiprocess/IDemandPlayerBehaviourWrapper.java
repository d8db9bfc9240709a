/*
 * Lets a player in another process be driven through one binder. Callers wrap a binder with
 * Stub.asInterface and get a Proxy, which writes the interface token and then the arguments into a
 * parcel and sends it under a transaction code. The service side extends Stub, whose onTransact
 * checks the token, reads the arguments in the same order, calls its own implementation and writes
 * the exception header and any result. Proxy writes and Stub reads must stay in step field for
 * field, and both sides must use the same codes. Default answers every call with nothing, false or
 * zero.
 */
package com.privotix.mlsdk.videoplayer.player.multiprocess;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of a remote demand player's playback calls. Times travel in seconds.
 */
public interface IDemandPlayerBehaviourWrapper extends IInterface {
    /**
     * Written as the token of every Proxy request and enforced by onTransact; it is also the reply
     * to INTERFACE_TRANSACTION, so both processes need the identical string.
     */
    String DESCRIPTOR = "com.privotix.mlsdk.videoplayer.player.multiprocess.IDemandPlayerBehaviourWrapper";

    void setUrl(String url, long sourceId, boolean playWhenReady) throws RemoteException;

    void play() throws RemoteException;

    void pause() throws RemoteException;

    void stop() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void setVolume(float volume) throws RemoteException;

    float getCurrentVolume() throws RemoteException;

    void setLoop(boolean loop) throws RemoteException;

    void seekTo(double seconds) throws RemoteException;

    void setSpeed(double speed) throws RemoteException;

    double getDuration() throws RemoteException;

    double getTime() throws RemoteException;

    /**
     * Does nothing on every call and returns false or zero; asBinder is null, so it cannot be sent
     * through a binder.
     */
    public class Default implements IDemandPlayerBehaviourWrapper {
        public Default() {
        }

        public void setUrl(String url, long sourceId, boolean playWhenReady) throws RemoteException {}

        public void play() throws RemoteException {}

        public void pause() throws RemoteException {}

        public void stop() throws RemoteException {}

        public boolean isPlaying() throws RemoteException {
            return false;
        }

        public void setVolume(float volume) throws RemoteException {}

        public float getCurrentVolume() throws RemoteException {
            return 0f;
        }

        public void setLoop(boolean loop) throws RemoteException {}

        public void seekTo(double seconds) throws RemoteException {}

        public void setSpeed(double speed) throws RemoteException {}

        public double getDuration() throws RemoteException {
            return 0.0;
        }

        public double getTime() throws RemoteException {
            return 0.0;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IDemandPlayerBehaviourWrapper {
        /**
         * Proxy and onTransact share these codes; they start at FIRST_CALL_TRANSACTION, which is
         * 1, so every one falls in the range where the token is enforced.
         */
        static final int TRANSACTION_setUrl = 1;
        static final int TRANSACTION_play = 2;
        static final int TRANSACTION_pause = 3;
        static final int TRANSACTION_stop = 4;
        static final int TRANSACTION_isPlaying = 5;
        static final int TRANSACTION_setVolume = 6;
        static final int TRANSACTION_getCurrentVolume = 7;
        static final int TRANSACTION_setLoop = 8;
        static final int TRANSACTION_seekTo = 9;
        static final int TRANSACTION_setSpeed = 10;
        static final int TRANSACTION_getDuration = 11;
        static final int TRANSACTION_getTime = 12;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it in the same
            // process returns it.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder from this process yields the Stub itself, and calls then run directly without
         * parcels; one from another process gets a new Proxy on each call; null gives null.
         */
        public static IDemandPlayerBehaviourWrapper asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                return iin instanceof IDemandPlayerBehaviourWrapper ? (IDemandPlayerBehaviourWrapper) iin : new Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // System codes such as INTERFACE_TRANSACTION lie outside this range and skip the
            // check; a wrong token makes enforceInterface throw SecurityException.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION:
                    // The descriptor is written without an exception header.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_setUrl:
                    // Reads follow the Proxy's write order: url, sourceId, playWhenReady.
                    String url = data.readString();
                    long sourceId = data.readLong();
                    // Booleans travel as an int, 1 for true, and any nonzero value reads as true.
                    boolean playWhenReady = data.readInt() != 0;
                    this.setUrl(url, sourceId, playWhenReady);
                    break;
                case TRANSACTION_play:
                    this.play();
                    break;
                case TRANSACTION_pause:
                    this.pause();
                    break;
                case TRANSACTION_stop:
                    this.stop();
                    break;
                case TRANSACTION_isPlaying:
                    // Calls with a result write the header and the value and return at once,
                    // skipping the shared header at the end.
                    boolean _result = this.isPlaying();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_setVolume:
                    this.setVolume(data.readFloat());
                    break;
                case TRANSACTION_getCurrentVolume:
                    float _volume = this.getCurrentVolume();
                    reply.writeNoException();
                    reply.writeFloat(_volume);
                    return true;
                case TRANSACTION_setLoop:
                    this.setLoop(data.readInt() != 0);
                    break;
                case TRANSACTION_seekTo:
                    // Seek positions and speeds travel as doubles, matching the Proxy's
                    // writeDouble.
                    this.seekTo(data.readDouble());
                    break;
                case TRANSACTION_setSpeed:
                    this.setSpeed(data.readDouble());
                    break;
                case TRANSACTION_getDuration:
                    double _duration = this.getDuration();
                    reply.writeNoException();
                    reply.writeDouble(_duration);
                    return true;
                case TRANSACTION_getTime:
                    double _time = this.getTime();
                    reply.writeNoException();
                    reply.writeDouble(_time);
                    return true;
                default:
                    // Unknown codes go to Binder.onTransact, which handles its own system codes
                    // and otherwise returns false.
                    return super.onTransact(code, data, reply, flags);
            }
            // The calls that return nothing all end here.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IDemandPlayerBehaviourWrapper {
            /**
             * The binder every call transacts on; asBinder returns it, so the Proxy can be passed
             * on as the remote object.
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

            public void setUrl(String url, long sourceId, boolean playWhenReady) throws RemoteException {
                Parcel _data = begin();
                _data.writeString(url);
                _data.writeLong(sourceId);
                _data.writeInt(playWhenReady ? 1 : 0);
                // call has already read the exception header, and void calls carry nothing else,
                // so the reply is recycled unread.
                call(TRANSACTION_setUrl, _data).recycle();
            }

            public void play() throws RemoteException {
                call(TRANSACTION_play, begin()).recycle();
            }

            public void pause() throws RemoteException {
                call(TRANSACTION_pause, begin()).recycle();
            }

            public void stop() throws RemoteException {
                call(TRANSACTION_stop, begin()).recycle();
            }

            public boolean isPlaying() throws RemoteException {
                Parcel _reply = call(TRANSACTION_isPlaying, begin());
                try {
                    // After the header, the reply holds only the int result.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            public void setVolume(float volume) throws RemoteException {
                Parcel _data = begin();
                _data.writeFloat(volume);
                call(TRANSACTION_setVolume, _data).recycle();
            }

            public float getCurrentVolume() throws RemoteException {
                Parcel _reply = call(TRANSACTION_getCurrentVolume, begin());
                try {
                    return _reply.readFloat();
                } finally {
                    _reply.recycle();
                }
            }

            public void setLoop(boolean loop) throws RemoteException {
                Parcel _data = begin();
                _data.writeInt(loop ? 1 : 0);
                call(TRANSACTION_setLoop, _data).recycle();
            }

            public void seekTo(double seconds) throws RemoteException {
                Parcel _data = begin();
                _data.writeDouble(seconds);
                call(TRANSACTION_seekTo, _data).recycle();
            }

            public void setSpeed(double speed) throws RemoteException {
                Parcel _data = begin();
                _data.writeDouble(speed);
                call(TRANSACTION_setSpeed, _data).recycle();
            }

            public double getDuration() throws RemoteException {
                return readDouble(TRANSACTION_getDuration);
            }

            public double getTime() throws RemoteException {
                return readDouble(TRANSACTION_getTime);
            }

            /**
             * Shared by both double getters; the reply is recycled even when reading fails.
             */
            private double readDouble(int code) throws RemoteException {
                Parcel _reply = call(code, begin());
                try {
                    return _reply.readDouble();
                } finally {
                    _reply.recycle();
                }
            }

            private static Parcel begin() {
                Parcel _data = Parcel.obtain();
                // Every request starts with this token, which onTransact enforces before reading
                // arguments.
                _data.writeInterfaceToken(DESCRIPTOR);
                return _data;
            }

            /**
             * Blocks until the remote side returns and rethrows what it reported. The data parcel
             * is always recycled; the reply is the caller's to read and recycle.
             */
            private Parcel call(int code, Parcel _data) throws RemoteException {
                Parcel _reply = Parcel.obtain();
                try {
                    // Flags 0 make the call synchronous rather than one-way, so the reply is
                    // filled when transact returns.
                    this.mRemote.transact(code, _data, _reply, 0);
                    // Throws the exception the Stub reported, or consumes the header written by
                    // writeNoException.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    // On failure the reply is recycled here, since the caller never receives it.
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
