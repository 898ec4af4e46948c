/*
 * Binder contract for sending named events with optional extras to a metrics service. The Proxy
 * returned by asInterface packs the package name, event name and bundle into transaction code 1.
 * The Stub's onTransact unpacks them in the same order and calls logEvent.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMetricsService extends IInterface {
  public abstract static class IMetricsServiceStub extends Binder
      implements
        IMetricsService {
    private static class IMetricsServiceProxy
        implements
          IMetricsService {
      private IBinder remote;

      IMetricsServiceProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void logEvent(String packageName, String name, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IMetricsService");
          // Two strings are written, then a presence flag and the bundle; onTransact reads them in
          // this order.
          data.writeString(packageName);
          data.writeString(name);
          // The flag of 1 or 0 lets a null extras bundle cross as null.
          if (extras != null) {
            data.writeInt(1);
            extras.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          // Blocks until the service replies, and readException rethrows any failure the service
          // recorded.
          remote.transact(1, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    public static IMetricsService asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.IMetricsService");
      // The local object is returned only if it implements IMetricsService; otherwise the binder
      // is wrapped in a proxy.
      if (iface != null && iface instanceof IMetricsService) {
        return (IMetricsService) iface;
      }
      return new IMetricsServiceProxy(o);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      Bundle _arg2;
      String _arg0, _arg1;
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.IMetricsService");
          return true;
        case 1:
          // Rejects a transaction whose interface token does not match this descriptor.
          data.enforceInterface("tv.zalvetra.console.internal.IMetricsService");
          _arg0 = data.readString();
          _arg1 = data.readString();
          if (0 != data.readInt())
            _arg2 = Bundle.CREATOR.createFromParcel(data);
          else
            _arg2 = null;
          logEvent(_arg0, _arg1, _arg2);
          // Lets the proxy's readException complete without throwing.
          reply.writeNoException();
          return true;
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void logEvent(String packageName, String name, Bundle extras) throws RemoteException;

}
