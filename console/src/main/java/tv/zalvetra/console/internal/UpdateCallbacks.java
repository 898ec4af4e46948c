/*
 * Reports the progress of an update as a new value, completion, or an error across a Binder, each
 * tagged with an optional profile. The Proxy writes the descriptor token, a profile presence
 * marker with the profile, and any further arguments, then transacts code 1, 2 or 3 and waits.
 * Stub.onTransact checks the token and decodes the same layout, always reading the profile marker
 * first. It then calls the abstract onValueChanged, onCompleted or onError that a subclass
 * implements. Changing the profile's parcel form or the argument order must be done on both sides.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tv.zalvetra.console.api.accounts.OuyaProfile;

/**
 * Callback of an unlock or increment: the new value, completion, or an error.
 */
public interface UpdateCallbacks extends IInterface {
  public abstract static class Stub extends Binder
      implements
        UpdateCallbacks {
    private static class Proxy
        implements
          UpdateCallbacks {
      private IBinder remote;

      Proxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      /**
       * Layout is token, profile marker with the profile if present, then newValue; for example, a
       * null profile and the value 5 send token, 0, 5.
       */
      @Override
      public void onValueChanged(OuyaProfile profile, int newValue) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateCallbacks");
          if (profile != null) {
            data.writeInt(1);
            profile.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeInt(newValue);

          // Flags 0 make this a blocking call that returns after the stub replies.
          remote.transact(1, data, reply, 0);

          // Rethrows any exception recorded by the receiving side.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Carries only the optional profile; code 2 alone tells the receiver the update finished.
       */
      @Override
      public void onCompleted(OuyaProfile profile) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateCallbacks");
          if (profile != null) {
            data.writeInt(1);
            profile.writeToParcel(data, 0);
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

      /**
       * Same profile prefix as the other calls, followed by the error code and message.
       */
      @Override
      public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateCallbacks");
          if (profile != null) {
            data.writeInt(1);
            profile.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeInt(errorCode);
          data.writeString(errorMessage);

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
    public static UpdateCallbacks asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.UpdateCallbacks");
      if (iface != null && iface instanceof UpdateCallbacks) {
        return (UpdateCallbacks) iface;
      }
      return new Proxy(o);
    }

    @Override
    public IBinder asBinder() {
      // The stub is itself the Binder object handed out.
      return this;
    }

    /**
     * Each case checks the token, reads the arguments in the proxy's order, and calls the method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.UpdateCallbacks");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateCallbacks");
          // The marker decides whether OuyaProfile.CREATOR runs; with 0 the profile is null and
          // readInt next yields newValue.
          OuyaProfile _arg0 = ((0 != data.readInt()) ? OuyaProfile.CREATOR.createFromParcel(data) : null);
          int _arg1 = data.readInt();
          onValueChanged(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateCallbacks");
          OuyaProfile _arg0 = ((0 != data.readInt()) ? OuyaProfile.CREATOR.createFromParcel(data) : null);
          onCompleted(_arg0);
          reply.writeNoException();
          return true;
        }
        case 3: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateCallbacks");
          // The profile must be decoded before the code and message, matching the proxy's write
          // order.
          OuyaProfile _arg0 = ((0 != data.readInt()) ? OuyaProfile.CREATOR.createFromParcel(data) : null);
          int _arg1 = data.readInt();
          String _arg2 = data.readString();
          onError(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
      }
      // Unrecognized codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onValueChanged(OuyaProfile profile, int newValue) throws RemoteException;

  public void onCompleted(OuyaProfile profile) throws RemoteException;

  public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException;

}
