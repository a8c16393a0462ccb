/*
 * Receives the two calls the overlay side makes back into its client, unmarshalling each
 * transaction and passing its single argument to an abstract handler.
 */
package eu.elderex.feed;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IFeedOverlayCallback extends IInterface {
    void onScrollChanged(float progress);

    void onStatusChanged(int status);

    abstract class Stub extends Binder implements IFeedOverlayCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object directly to
            // callers in the same process.
            attachInterface(this, "eu.elderex.feed.IFeedOverlayCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only user transaction codes carry the interface token
            if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface("eu.elderex.feed.IFeedOverlayCallback");
            }
            // Answers the framework's descriptor query without running any handler.
            if (code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("eu.elderex.feed.IFeedOverlayCallback");
                return true;
            }
            // Code 1 reads one float for onScrollChanged and code 2 one int for onStatusChanged;
            // any other code falls through to Binder's default handling.
            if (code == 1) {
                onScrollChanged(data.readFloat());
                reply.writeNoException();
                return true;
            } else if (code != 2) {
                return super.onTransact(code, data, reply, flags);
            } else {
                onStatusChanged(data.readInt());
                reply.writeNoException();
                return true;
            }
        }
    }
}
