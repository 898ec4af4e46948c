/*
 * Binder callback contract for mod unpublishing, built like the publish listener. The Stub
 * receives calls, and the Proxy from asInterface marshals them when the binder lives in another
 * process. Code 1 carries onModUnpublished and code 2 carries onModUnpublishResult. Unlike the
 * publish result, the unpublish result carries no extras bundle, so both sides must agree on this
 * shorter layout.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tv.zalvetra.console.api.content.OuyaMod;

public interface ICCUnpublishListener extends IInterface {
  public abstract static class ICCUnpublishListenerStub extends Binder
      implements
        ICCUnpublishListener {
    private static class ICCUnpublishListenerProxy
        implements
          ICCUnpublishListener {
      private IBinder remote;

      ICCUnpublishListenerProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onModUnpublished(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ICCUnpublishListener");
          // The presence flag of 1 or 0 lets a null mod be sent; the reader checks it before
          // building an OuyaMod.
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          // Synchronous transaction; any exception written by the receiver is rethrown by
          // readException.
          remote.transact(1, data, reply, 0);

          reply.readException();
        } finally {
          // Recycling in finally returns both parcels even if the remote call fails.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onModUnpublishResult(OuyaMod mod, int responseCode, String errormessage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ICCUnpublishListener");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // After the mod come responseCode and then errormessage, in the same order case 2 reads
          // them.
          data.writeInt(responseCode);
          data.writeString(errormessage);

          remote.transact(2, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    public ICCUnpublishListenerStub() {
      // Attaching this object under the descriptor is what allows asInterface to return it
      // directly in-process.
      this.attachInterface(this, "tv.zalvetra.console.internal.ICCUnpublishListener");
    }

    public static ICCUnpublishListener asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.ICCUnpublishListener");
      // A proxy is built only when no matching local implementation is found.
      if (iface != null && iface instanceof ICCUnpublishListener) {
        return (ICCUnpublishListener) iface;
      }
      return new ICCUnpublishListenerProxy(o);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      OuyaMod _arg0;
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.ICCUnpublishListener");
          return true;
        case 1:
          // Throws if the caller's interface token differs from this descriptor.
          data.enforceInterface("tv.zalvetra.console.internal.ICCUnpublishListener");
          if (0 != data.readInt())
            _arg0 = OuyaMod.CREATOR.createFromParcel(data);
          else
            _arg0 = null;
          onModUnpublished(_arg0);
          // Signals success so the proxy's readException returns normally.
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("tv.zalvetra.console.internal.ICCUnpublishListener");
          if (0 != data.readInt())
            _arg0 = OuyaMod.CREATOR.createFromParcel(data);
          else
            _arg0 = null;
          int _arg1 = data.readInt();
          String _arg2 = data.readString();
          onModUnpublishResult(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
      }
      // Codes other than 1, 2 and the interface query go to Binder's default.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onModUnpublished(OuyaMod mod) throws RemoteException;

  public void onModUnpublishResult(OuyaMod mod,
      int responseCode, String errormessage) throws RemoteException;

}
