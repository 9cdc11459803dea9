package ipc.result;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {
    void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException;

    /**
     * Local end of the binder interface. The constructor attaches this object under DESCRIPTOR, so
     * asInterface called in the same process returns it directly instead of a Proxy.
     */
    abstract class ResultReceiverStub extends Binder implements IResultReceiver {
        private static final String DESCRIPTOR = "android.support.v4.os.IResultReceiver";

        private static class Proxy implements IResultReceiver {
            public static IResultReceiver sDefaultImpl;
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }


            public void onReceiveResult(int resultCode, Bundle resultData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(ResultReceiverStub.DESCRIPTOR);
                    _data.writeInt(resultCode);
                    // A 1 or 0 presence marker is written before the Bundle. onTransact reads the
                    // code, then the marker, then the Bundle, so the write order here must match.
                    if (resultData != null) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Flag 1 is FLAG_ONEWAY, so the call does not wait and there is no reply
                    // parcel. Only when transact returns false and a default implementation is set
                    // does the call go there instead.
                    if (this.remote.transact(1, _data, null, 1) || ResultReceiverStub.getDefaultImpl() == null) {
                        return;
                    }
                    ResultReceiverStub.getDefaultImpl().onReceiveResult(resultCode, resultData);
                } finally {
                    _data.recycle();
                }
            }
        }

        public static IResultReceiver getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public ResultReceiverStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local stub for a binder in the same process. Any
         * other binder is wrapped in a new Proxy.
         */
        public static IResultReceiver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IResultReceiver)) {
                return new Proxy(obj);
            }
            return (IResultReceiver) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                // Any code other than 1 or this descriptor query goes to Binder's default
                // handling. The descriptor query is answered with DESCRIPTOR.
                if (code != 1598968902) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            onReceiveResult(data.readInt(), data.readInt() != 0 ? (Bundle) Bundle.CREATOR.createFromParcel(data) : null);
            return true;
        }
    }
}
