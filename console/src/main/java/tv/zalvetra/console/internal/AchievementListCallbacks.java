/*
 * Reports across processes whether a load of the achievements finished or failed, identified by a
 * user id and a profile tag. The Proxy writes the token and then the plain strings and int in a
 * fixed order under code 1 (onLoaded) or 2 (onError). Stub.onTransact reads them back in that
 * order and calls the implementation. Each call waits for the reply, and the reply carries only an
 * exception status.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback of a load of the achievements.
 */
public interface AchievementListCallbacks extends IInterface {
  public abstract static class Stub extends Binder
      implements
        AchievementListCallbacks {
    private static class Proxy
        implements
          AchievementListCallbacks {
      private IBinder remote;

      Proxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onLoaded(String userId, String profileTag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementListCallbacks");
          // Strings need no presence flag because writeString carries null itself. For example,
          // onLoaded("u1", null) arrives as "u1" and null.
          data.writeString(userId);
          data.writeString(profileTag);

          // Code 1 has to match case 1 in onTransact; swapping the codes would send a load result
          // to onError.
          remote.transact(1, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onError(String userId, String profileTag, int errorCode, String errorMessage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementListCallbacks");
          data.writeString(userId);
          data.writeString(profileTag);
          // Error code then message, after both strings. onError("u1", "t", 5, "m") is read back
          // as string, string, int, string in case 2.
          data.writeInt(errorCode);
          data.writeString(errorMessage);

          remote.transact(2, data, reply, 0);

          // Rethrows any exception the receiver recorded, and returns normally otherwise.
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
    public static AchievementListCallbacks asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.AchievementListCallbacks");
      if (iface != null && iface instanceof AchievementListCallbacks) {
        return (AchievementListCallbacks) iface;
      }
      return new Proxy(o);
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
        // Replies with the descriptor that the proxy writes as its token.
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.AchievementListCallbacks");
          return true;
        case 1: {
          // Rejects a parcel whose token is not this descriptor.
          data.enforceInterface("tv.zalvetra.console.internal.AchievementListCallbacks");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          onLoaded(_arg0, _arg1);
          // Marks the reply as a success, so the proxy's readException does not throw.
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementListCallbacks");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          int _arg2 = data.readInt();
          String _arg3 = data.readString();
          onError(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
      }
      // Codes other than 1 and 2 fall to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onLoaded(String userId, String profileTag) throws RemoteException;

  public void onError(String userId, String profileTag, int errorCode, String errorMessage) throws RemoteException;

}
