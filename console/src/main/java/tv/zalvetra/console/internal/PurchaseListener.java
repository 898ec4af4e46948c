/*
 * Carries a single string answer, or a failure with code, message and optional Bundle, or a
 * cancellation, across a Binder. Stub.asInterface wraps a remote IBinder in a Proxy. The Proxy
 * writes the descriptor token and arguments into a Parcel and transacts code 1, 2 or 3, blocking
 * until the reply arrives. Stub.onTransact verifies the token, reads the arguments in the same
 * order and calls the abstract methods that StringResponseHandler implements. Both sides must keep
 * the same codes and argument layout.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder callback through which the purchase service answers with a string (a purchase, receipts, a gamer uuid or gamer info): onSuccess as code 1,
 * onFailure as code 2, onCancel as code 3.
 */
public interface PurchaseListener extends IInterface {
  public abstract static class Stub extends Binder
      implements
        PurchaseListener {
    /**
     * Each call obtains two parcels, transacts synchronously, checks the reply for an exception
     * and recycles both parcels in finally, so a failing transact still returns them to the pool.
     */
    private static class Proxy
        implements
          PurchaseListener {
      private IBinder remote;

      Proxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onSuccess(String result) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.PurchaseListener");
          // The result may be null: writeString encodes that, and readString on the other side
          // gives null back.
          data.writeString(result);
          remote.transact(1, data, reply, 0);

          // Surfaces any exception the receiver recorded in the reply.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onFailure(int errorCode, String errorMessage, Bundle optionalData) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.PurchaseListener");
          data.writeInt(errorCode);
          data.writeString(errorMessage);
          // The 1 or 0 marker lets a null bundle round-trip as null.
          if (optionalData != null) {
            data.writeInt(1);
            optionalData.writeToParcel(data, 0);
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

      @Override
      public void onCancel() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.PurchaseListener");

          remote.transact(3, data, reply, 0);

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
    public static PurchaseListener asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.PurchaseListener");
      if (iface != null && iface instanceof PurchaseListener) {
        return (PurchaseListener) iface;
      }
      return new Proxy(o);
    }

    @Override
    public IBinder asBinder() {
      // Returning this lets a StringResponseHandler be passed directly as the Binder the service
      // calls back on.
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.PurchaseListener");
          return true;
        case 1:
          data.enforceInterface("tv.zalvetra.console.internal.PurchaseListener");
          // With only one argument, it is read straight into the call; its position after the
          // token still matches the proxy.
          onSuccess(data.readString());
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("tv.zalvetra.console.internal.PurchaseListener");
          int _arg0 = data.readInt();
          String _arg1 = data.readString();
          // The marker comes right after the message: 0 yields a null bundle, and 1 means CREATOR
          // reads the bundle's contents that follow.
          Bundle _arg2 = (0 != data.readInt()) ? Bundle.CREATOR.createFromParcel(data) : null;
          onFailure(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        case 3:
          data.enforceInterface("tv.zalvetra.console.internal.PurchaseListener");
          onCancel();
          reply.writeNoException();
          return true;
      }
      // Other codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onSuccess(String result) throws RemoteException;

  public void onFailure(int errorCode, String errorMessage, Bundle optionalData) throws RemoteException;

  public void onCancel() throws RemoteException;

}
