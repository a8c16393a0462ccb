/*
 * Exposes overlay commands (attach a window, set a state, report scrolling, open, close, query
 * content, go back or home) as a binder contract, and marshals each one into a Parcel on the
 * client side. Stub.asInterface turns an IBinder into an IFeedOverlay, and each Proxy method
 * writes the interface token and its arguments and sends a numbered transaction. It then reads
 * back any remote exception and, for the three boolean queries, an int result. windowAttached
 * hands over an IFeedOverlayCallback binder so the other side can report changes back.
 */
package eu.elderex.feed;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IFeedOverlay extends IInterface {
    void close() throws RemoteException;

    boolean goBack() throws RemoteException;

    boolean goHome() throws RemoteException;

    boolean hasContent() throws RemoteException;

    void onScroll(float progress) throws RemoteException;

    void onScrollEnded() throws RemoteException;

    void onScrollStarted() throws RemoteException;

    void open() throws RemoteException;

    void setActivityState(int state) throws RemoteException;

    void windowAttached(Bundle params, IFeedOverlayCallback callback) throws RemoteException;

    /**
     * The reader must check the leading int before unmarshalling the object, so the 1 and 0
     * markers have to stay in step with the receiving side.
     */
    abstract class _Parcel {
        // Writes a presence marker followed by the object, or 0 when it is null
        public static void writeTypedObject(Parcel parcel, Parcelable parcelable, int flags) {
            if (parcelable != null) {
                parcel.writeInt(1);
                parcelable.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }
    }

    abstract class Stub extends Binder implements IFeedOverlay {
        /**
         * A null binder yields null, so callers must handle an absent service themselves.
         */
        public static IFeedOverlay asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // The descriptor here must match the one the serving Binder attached; when it matches
            // within the same process the real object is returned and no marshalling happens.
            IInterface localInterface = binder.queryLocalInterface("eu.elderex.feed.IFeedOverlay");
            // Any other binder, such as one from another process, is wrapped so every call goes
            // through transact.
            if (localInterface == null || !(localInterface instanceof IFeedOverlay)) {
                return new Proxy(binder);
            }
            return (IFeedOverlay) localInterface;
        }

        /**
         * Every call here blocks until the remote side returns, because transact is given flags 0
         * rather than FLAG_ONEWAY.
         */
        public static class Proxy implements IFeedOverlay {
            /**
             * The binder all transactions are sent to; asBinder returns it so the proxy can itself
             * be written into a Parcel.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void windowAttached(Bundle params, IFeedOverlayCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first so the receiving side can verify the interface before
                    // reading any argument.
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    // Argument order must match what the receiver reads: presence marker and
                    // Bundle first, then the callback binder.
                    _Parcel.writeTypedObject(data, params, 0);
                    // Sends the callback's binder so the remote side can call into
                    // IFeedOverlayCallback; a null callback is written as a null binder.
                    data.writeStrongInterface(callback);
                    // Codes run from 1 here to 10 for goHome, one per method; the serving side
                    // dispatches on these numbers, so renumbering one side alone breaks every
                    // call.
                    this.mRemote.transact(1, data, reply, 0);
                    // Rethrows an exception the remote side recorded in the reply, so a failure
                    // there surfaces here.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and are returned even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void setActivityState(int state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    // The state goes out as a raw int; the proxy attaches no meaning to its value.
                    data.writeInt(state);
                    this.mRemote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onScrollStarted() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onScrollEnded() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(4, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onScroll(float progress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    data.writeFloat(progress);
                    this.mRemote.transact(5, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void open() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(6, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(7, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean hasContent() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(8, data, reply, 0);
                    reply.readException();
                    // The result follows the exception header as an int; any nonzero value reads
                    // as true, so 1 gives true and 0 gives false.
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean goBack() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(9, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public boolean goHome() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("eu.elderex.feed.IFeedOverlay");
                    this.mRemote.transact(10, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
