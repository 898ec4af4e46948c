/*
 * Sends either a byte payload or an error with an optional profile, a code and a message, across a
 * Binder. The Proxy writes the descriptor token and arguments into a Parcel and transacts code 1
 * or 2, waiting for the reply. Stub.onTransact checks the token, reads the arguments back in the
 * same order and calls the abstract onPayloadReady or onError that a subclass implements.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tv.zalvetra.console.api.accounts.OuyaProfile;

/**
 * Callback with the payload to sign for an update, or an error.
 */
public interface SignatureCallbacks extends IInterface {
  public abstract static class Stub extends Binder
      implements
        SignatureCallbacks {
    private static class Proxy
        implements
          SignatureCallbacks {
      private IBinder remote;

      Proxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onPayloadReady(byte[] payload) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.SignatureCallbacks");
          // writeByteArray also encodes a null array, which createByteArray on the receiving side
          // turns back into null.
          data.writeByteArray(payload);

          remote.transact(1, data, reply, 0);

          // Rethrows any exception the receiver wrote into the reply.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.SignatureCallbacks");
          // The profile is optional: a 1 marker followed by its parcel form, or a single 0.
          if (profile != null) {
            data.writeInt(1);
            profile.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // The code and message follow the profile, so the reader must consume the profile or its
          // 0 marker first.
          data.writeInt(errorCode);
          data.writeString(errorMessage);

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
    public static SignatureCallbacks asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.SignatureCallbacks");
      if (iface != null && iface instanceof SignatureCallbacks) {
        return (SignatureCallbacks) iface;
      }
      return new Proxy(o);
    }

    @Override
    public IBinder asBinder() {
      // The stub is itself the Binder passed to the remote side.
      return this;
    }

    /**
     * Each case checks the token, reads the arguments in the proxy's order, and calls the method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.SignatureCallbacks");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.SignatureCallbacks");
          byte[] _arg0 = data.createByteArray();
          onPayloadReady(_arg0);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.SignatureCallbacks");
          // Worked case: a null profile was sent as 0, so _arg0 is null and the next readInt
          // returns the error code.
          OuyaProfile _arg0 = ((0 != data.readInt()) ? OuyaProfile.CREATOR.createFromParcel(data) : null);
          int _arg1 = data.readInt();
          String _arg2 = data.readString();
          onError(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
      }
      // Other codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onPayloadReady(byte[] payload) throws RemoteException;

  public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException;

}
