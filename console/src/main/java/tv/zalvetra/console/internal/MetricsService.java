/*
 * Defines the binder interface for sending one metric, made of two strings and an optional Bundle,
 * to another process. asInterface returns the local implementation when the binder lives in this
 * process and otherwise wraps it in a proxy. The proxy writes the interface token, both strings, a
 * null flag and then the bundle into a parcel. onTransact on the service side reads them back in
 * the same order before calling sendMetric, so both sides must keep that order and the descriptor
 * identical.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MetricsService extends IInterface {

    public abstract void sendMetric(String key, String type, Bundle params) throws RemoteException;

    public static abstract class MetricsServiceStub extends Binder implements MetricsService {

        static private final String DESCRIPTOR = "tv.zalvetra.console.internal.IMetricsService";
        /**
         * Proxy and onTransact must agree on this code, which is the first user transaction
         * number.
         */
        static private final int TRANSACTION_sendMetric = IBinder.FIRST_CALL_TRANSACTION + 0;

        static public MetricsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only for a binder created in this process, so
            // local callers skip parceling entirely.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof MetricsService) {
                return (MetricsService) iin;
            }
            return new MetricsServiceProxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendMetric:
                    data.enforceInterface(DESCRIPTOR);
                    String key = data.readString();
                    String type = data.readString();
                    // A leading int of 0 encodes a null bundle; any other value means a bundle
                    // follows, matching the proxy's 0/1 flag.
                    Bundle params = 0 != data.readInt() ? Bundle.CREATOR.createFromParcel(data) : null;
                    sendMetric(key, type, params);
                    // Writes the no-exception header that the proxy consumes with readException.
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class MetricsServiceProxy implements MetricsService {
            private IBinder binder;

            MetricsServiceProxy(IBinder remote) {
                binder = remote;
            }

            public IBinder asBinder() {
                return binder;
            }

            public void sendMetric(String key, String type, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(key);
                    data.writeString(type);
                    if (params == null) {
                        data.writeInt(0);
                    } else {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    }
                    // With flags 0 the call is synchronous: it blocks until the service replies.
                    // readException then rethrows any exception the service reported.
                    binder.transact(TRANSACTION_sendMetric, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
