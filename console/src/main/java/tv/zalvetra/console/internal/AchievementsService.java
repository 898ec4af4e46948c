/*
 * Defines the calls that a client makes to the console's achievements service across processes. A
 * client wraps the service binder with Stub.asInterface and calls methods on the Proxy. The Proxy
 * marshals the strings, ints and callback binders under one transaction code per method, and the
 * service's Stub.onTransact unmarshals them and calls its implementation. isAvailable is the only
 * method that returns a value through the reply. Each other method passes a callback object as a
 * binder, and the service answers through that binder by calling back into the client's process.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the console's achievements service, codes 1 to 6 in declaration order.
 */
public interface AchievementsService extends IInterface {
  public abstract static class Stub extends Binder
      implements
        AchievementsService {
    private static class Proxy
        implements
          AchievementsService {
      /**
       * Binder of the service process. asBinder returns it, so the proxy itself is never what gets
       * sent.
       */
      private IBinder remote;

      Proxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public boolean isAvailable() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        // Assigned only inside try. If transact or readException throws, the method exits through
        // finally without returning.
        boolean result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementsService");

          remote.transact(1, data, reply, 0);

          reply.readException();
          // Read only after readException, matching case 1, which writes the no-exception marker
          // before the int; 1 becomes true and 0 becomes false.
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      @Override
      public void loadAchievements(String internalId, AchievementListCallbacks callbacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementsService");
          data.writeString(internalId);
          // The callback goes over as a binder and not as data, so the service holds a live
          // reference that calls back into this process. A null callbacks writes a null binder,
          // which case 2 turns back into null through asInterface.
          data.writeStrongBinder((callbacks != null) ? callbacks.asBinder() : null);

          remote.transact(2, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void getAchievement(String internalId, String packageName, String uuid, AchievementCallbacks callbacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // The three strings travel in this order. Case 3 reads them positionally, so reordering
          // the writes on one side only would pass the package name as the id.
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementsService");
          data.writeString(internalId);
          data.writeString(packageName);
          data.writeString(uuid);
          data.writeStrongBinder((callbacks != null) ? callbacks.asBinder() : null);

          remote.transact(3, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void requestUpdatePayload(String internalId, String uuid, int amount, SignatureCallbacks callbacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementsService");
          data.writeString(internalId);
          data.writeString(uuid);
          // The int comes after both strings and before the binder, exactly as case 4 reads it.
          data.writeInt(amount);
          data.writeStrongBinder((callbacks != null) ? callbacks.asBinder() : null);

          // Code 4 is this method's position in the interface and must agree with case 4 in
          // onTransact.
          remote.transact(4, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void unlockAchievement(String internalId, String uuid, String signature, UpdateCallbacks callbacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementsService");
          data.writeString(internalId);
          data.writeString(uuid);
          // The signature is sent as a plain string. The service receives it as the third argument
          // of unlockAchievement.
          data.writeString(signature);
          data.writeStrongBinder((callbacks != null) ? callbacks.asBinder() : null);

          remote.transact(5, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void incrementAchievement(String internalId, String uuid, String signature, int amount, UpdateCallbacks callbacks) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.AchievementsService");
          data.writeString(internalId);
          data.writeString(uuid);
          data.writeString(signature);
          // Here the signature string comes before the amount int, while requestUpdatePayload has
          // no signature and puts its int after two strings. Each case reads its own layout.
          data.writeInt(amount);
          data.writeStrongBinder((callbacks != null) ? callbacks.asBinder() : null);

          // Blocks until the service's onTransact returns. The service's answer comes later
          // through the UpdateCallbacks binder, not through this reply.
          remote.transact(6, data, reply, 0);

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
    public static AchievementsService asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.AchievementsService");
      if (iface != null && iface instanceof AchievementsService) {
        return (AchievementsService) iface;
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
        case INTERFACE_TRANSACTION:
          // Answers descriptor queries with the same string that every proxy method writes as its
          // token.
          reply.writeString("tv.zalvetra.console.internal.AchievementsService");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementsService");
          // The only case that runs before anything else in the reply is written. The result int
          // follows writeNoException so that the proxy can check for an exception first.
          boolean _result = isAvailable();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementsService");
          String _arg0 = data.readString();
          // Wraps the incoming binder so that calls on it reach the client's callback object; a
          // null binder gives a null callback to loadAchievements.
          AchievementListCallbacks _arg1 = AchievementListCallbacks.Stub.asInterface(data.readStrongBinder());
          loadAchievements(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 3: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementsService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          AchievementCallbacks _arg3 = AchievementCallbacks.Stub.asInterface(data.readStrongBinder());
          getAchievement(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case 4: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementsService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          // The amount is read between the uuid and the callback binder, mirroring the order in
          // which requestUpdatePayload writes them.
          int _arg2 = data.readInt();
          SignatureCallbacks _arg3 = SignatureCallbacks.Stub.asInterface(data.readStrongBinder());
          requestUpdatePayload(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case 5: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementsService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          // The binder is read last in every case because every proxy method writes it last.
          UpdateCallbacks _arg3 = UpdateCallbacks.Stub.asInterface(data.readStrongBinder());
          unlockAchievement(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case 6: {
          data.enforceInterface("tv.zalvetra.console.internal.AchievementsService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          // An int read here lines up with the proxy only because incrementAchievement writes the
          // signature string before the amount.
          int _arg3 = data.readInt();
          UpdateCallbacks _arg4 = UpdateCallbacks.Stub.asInterface(data.readStrongBinder());
          incrementAchievement(_arg0, _arg1, _arg2, _arg3, _arg4);
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes, including any beyond 6, are handed to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * A synchronous check: the caller gets the answer as a return value.
   */
  public boolean isAvailable() throws RemoteException;

  /**
   * Results for the given id come back through the callbacks and not as a return value.
   */
  public void loadAchievements(String internalId, AchievementListCallbacks callbacks) throws RemoteException;

  public void getAchievement(String internalId, String packageName, String uuid, AchievementCallbacks callbacks) throws RemoteException;

  public void requestUpdatePayload(String internalId, String uuid, int amount, SignatureCallbacks callbacks) throws RemoteException;

  public void unlockAchievement(String internalId, String uuid, String signature, UpdateCallbacks callbacks) throws RemoteException;

  public void incrementAchievement(String internalId, String uuid, String signature, int amount, UpdateCallbacks callbacks) throws RemoteException;

}
