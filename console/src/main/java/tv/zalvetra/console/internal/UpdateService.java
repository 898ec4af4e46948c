/*
 * Binder interface to the framework's updater with two calls. checkUpdate passes an
 * UpdateCheckListener, and applyUpdate passes a URI string plus an UpdateProgressCallback. Each
 * listener or callback travels as a binder object, so the service can call back into the app
 * through that interface's proxy. The proxy writes the token, then the arguments, then transacts;
 * the stub's onTransact checks the token and reads them back in that order before calling the
 * subclass.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract of the framework's updater: checkUpdate as code 1, applyUpdate as code 2.
 */
public interface UpdateService extends IInterface {
  public abstract static class UpdateServiceStub extends Binder
      implements
        UpdateService {
    private static class UpdateServiceProxy
        implements
          UpdateService {
      private IBinder remote;

      UpdateServiceProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void checkUpdate(UpdateCheckListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateService");
          // A null listener is written as a null binder; the stub's asInterface then turns it back
          // into null rather than a proxy.
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          remote.transact(1, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void applyUpdate(String uri, UpdateProgressCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.UpdateService");
          data.writeString(uri);
          // The uri string must come before the callback binder, matching the read order in the
          // stub's case 2.
          data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

          remote.transact(2, data, reply, 0);

          // Rethrows an exception the service side reported in place of writeNoException.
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
    public static UpdateService asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.UpdateService");
      if (iface != null && iface instanceof UpdateService) {
        return (UpdateService) iface;
      }
      return new UpdateServiceProxy(o);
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
        // Answers the descriptor query with this interface's token.
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.UpdateService");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateService");
          // Wraps the received binder, so checkUpdate gets an UpdateCheckListener whose calls go
          // back to the caller.
          UpdateCheckListener _arg0 = UpdateCheckListener.UpdateCheckListenerStub.asInterface(data.readStrongBinder());
          checkUpdate(_arg0);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.UpdateService");
          String _arg0 = data.readString();
          UpdateProgressCallback _arg1 = UpdateProgressCallback.UpdateProgressCallbackStub.asInterface(data.readStrongBinder());
          applyUpdate(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      // Codes other than 1 and 2 are left to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void checkUpdate(UpdateCheckListener listener) throws RemoteException;

  public void applyUpdate(String uri, UpdateProgressCallback callback) throws RemoteException;

}
