/*
 * Binder interface for reporting an update's progress: onApplying is sent as transaction 1, and
 * onFailure as transaction 2 with an int code, a string and an optional Bundle. The proxy writes a
 * call into a Parcel and passes it to transact. The stub's onTransact reads the same values in the
 * same order and calls the subclass's own method. A change to an argument list must be made on
 * both sides at once, or the receiver reads the fields out of step.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of an update being applied, or a failure.
 */
public interface UpdateProgressCallback extends IInterface {
  /**
   * Subclassed by the receiving side, which supplies onApplying and onFailure. Because it is a
   * Binder, an instance can be written into a Parcel, as UpdateService.applyUpdate does with its
   * callback.
   */
  public abstract static class UpdateProgressCallbackStub extends Binder
      implements
        UpdateProgressCallback {
    private static class UpdateProgressCallbackProxy
        implements
          UpdateProgressCallback {
      private IBinder remote;

      UpdateProgressCallbackProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onApplying() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // The token lets enforceInterface on the receiving side refuse a parcel written for
          // another interface.
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateProgressCallback");

          // Flag 0 makes a two-way call, so it waits for the reply that readException then checks.
          remote.transact(1, data, reply, 0);

          reply.readException();
        } finally {
          // Recycling in finally returns both parcels to the pool even when transact throws.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onFailure(int errorCode, String errorMessage, Bundle caller) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateProgressCallback");
          data.writeInt(errorCode);
          data.writeString(errorMessage);
          // A 1 or 0 marker tells the receiver whether Bundle data follows, so a null caller
          // arrives on the other side as null.
          if (caller != null) {
            data.writeInt(1);
            caller.writeToParcel(data, 0);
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

    /**
     * Returns the local implementation in-process, otherwise a proxy. A null binder gives null.
     */
    public static UpdateProgressCallback asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.UpdateProgressCallback");
      if (iface != null && iface instanceof UpdateProgressCallback) {
        return (UpdateProgressCallback) iface;
      }
      return new UpdateProgressCallbackProxy(o);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }

    /**
     * Each case checks the token, reads the arguments in the proxy's order, and calls the method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.UpdateProgressCallback");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateProgressCallback");
          onApplying();
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateProgressCallback");
          int _arg0 = data.readInt();
          String _arg1 = data.readString();
          // Example: a marker of 0 skips the Bundle and passes null to onFailure; any other value
          // builds a Bundle from the bytes that follow.
          Bundle _arg2 = ((0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null);
          onFailure(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onApplying() throws RemoteException;

  public void onFailure(int errorCode, String errorMessage, Bundle caller) throws RemoteException;

}
