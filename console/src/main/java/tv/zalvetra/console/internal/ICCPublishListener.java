/*
 * Defines a Binder callback contract for mod publishing. The receiving process subclasses the
 * Stub, and callers reach it through asInterface, which returns the local object in the same
 * process and otherwise wraps the binder in the Proxy. Transaction code 1 carries onModPublished
 * and code 2 carries onModPublishResult. Each proxy method's write order must match the reads in
 * onTransact exactly, or arguments are misread.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tv.zalvetra.console.api.content.OuyaMod;

public interface ICCPublishListener extends IInterface {
  public abstract static class ICCPublishListenerStub extends Binder
      implements
        ICCPublishListener {
    private static class ICCPublishListenerProxy
        implements
          ICCPublishListener {
      private IBinder remote;

      ICCPublishListenerProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onModPublished(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // The token must equal the descriptor that onTransact enforces; enforceInterface throws
          // SecurityException on a mismatch.
          data.writeInterfaceToken("tv.zalvetra.console.internal.ICCPublishListener");
          if (mod != null) {
            // A leading 1 or 0 marks whether a mod follows, so a null mod can cross the boundary;
            // onTransact reads this flag before calling createFromParcel.
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          // Flags of 0 make this a blocking call that waits for the reply, and readException
          // rethrows any exception the remote side recorded.
          remote.transact(1, data, reply, 0);

          reply.readException();
        } finally {
          // Both parcels return to the pool even when transact or readException throws.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onModPublishResult(OuyaMod mod, int responseCode, String errormessage, Bundle extras) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ICCPublishListener");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // Field order is mod flag and mod, responseCode, errormessage, then extras flag and
          // bundle, matching the reads in case 2.
          data.writeInt(responseCode);
          data.writeString(errormessage);
          if (extras != null) {
            data.writeInt(1);
            extras.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(2, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    public ICCPublishListenerStub() {
      // Registering under the descriptor lets queryLocalInterface in asInterface find this object
      // in-process, so no parceling happens there.
      this.attachInterface(this, "tv.zalvetra.console.internal.ICCPublishListener");
    }

    public static ICCPublishListener asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.ICCPublishListener");
      // The instanceof check rejects a local object registered under this descriptor that does not
      // implement the interface.
      if (iface != null && iface instanceof ICCPublishListener) {
        return (ICCPublishListener) iface;
      }
      return new ICCPublishListenerProxy(o);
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
          // Answers descriptor queries by returning the interface name.
          reply.writeString("tv.zalvetra.console.internal.ICCPublishListener");
          return true;
        case 1:
          data.enforceInterface("tv.zalvetra.console.internal.ICCPublishListener");
          if (0 != data.readInt())
            _arg0 = OuyaMod.CREATOR.createFromParcel(data);
          else
            _arg0 = null;
          onModPublished(_arg0);
          // Writes the success marker that the proxy's readException consumes.
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("tv.zalvetra.console.internal.ICCPublishListener");
          if (0 != data.readInt())
            _arg0 = OuyaMod.CREATOR.createFromParcel(data);
          else
            _arg0 = null;
          int _arg1 = data.readInt();
          String _arg2 = data.readString();
          Bundle _arg3;
          if (0 != data.readInt())
            _arg3 = Bundle.CREATOR.createFromParcel(data);
          else
            _arg3 = null;
          onModPublishResult(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
      }
      // Unrecognized codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onModPublished(OuyaMod mod) throws RemoteException;

  public void onModPublishResult(OuyaMod mod,
      int responseCode, String errormessage, Bundle extras) throws RemoteException;

}
