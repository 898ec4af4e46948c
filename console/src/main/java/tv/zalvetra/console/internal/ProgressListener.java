/*
 * Passes a batch of mods with a total count, or an error code and message, from one process to
 * another through a Binder. ProgressListenerProxy serializes each call into a Parcel behind the
 * descriptor token and transacts code 1 for results or 2 for an error, then waits for the reply.
 * ProgressListenerStub.onTransact decodes the same layout and calls the abstract onResults or
 * onError that a subclass implements. Parcels come from the pool and go back in finally blocks.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.content.OuyaMod;

/**
 * Callback with a batch of mods and the total found, or an error.
 */
public interface ProgressListener extends IInterface {
  public abstract static class ProgressListenerStub extends Binder
      implements
        ProgressListener {
    private static class ProgressListenerProxy
        implements
          ProgressListener {
      private IBinder remote;

      ProgressListenerProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onResults(List<OuyaMod> mods, int totalResults) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ProgressListener");
          // The list goes first and the total after it, because onTransact calls
          // createTypedArrayList before readInt; swapping either side breaks decoding. Nothing
          // ties totalResults to the list's size.
          data.writeTypedList(mods);
          data.writeInt(totalResults);

          // Flags 0 make the call synchronous: the caller blocks until the stub has run onResults
          // and written its reply.
          remote.transact(1, data, reply, 0);

          // Throws here if the receiving side reported an exception in the reply.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onError(int errorCode, String errorMessage) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ProgressListener");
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
    public static ProgressListener asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.ProgressListener");
      if (iface != null && iface instanceof ProgressListener) {
        return (ProgressListener) iface;
      }
      return new ProgressListenerProxy(o);
    }

    @Override
    public IBinder asBinder() {
      // The stub is itself the Binder that gets handed to the remote side.
      return this;
    }

    /**
     * Each case checks the token, reads the arguments in the proxy's order, and calls the method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.ProgressListener");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.ProgressListener");
          // OuyaMod.CREATOR must rebuild each mod exactly as its writeToParcel wrote it, or the
          // following readInt lands at the wrong offset.
          List<OuyaMod> _arg0 = data.createTypedArrayList(OuyaMod.CREATOR);
          int _arg1 = data.readInt();
          onResults(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.ProgressListener");
          int _arg0 = data.readInt();
          String _arg1 = data.readString();
          onError(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
      }
      // Unknown codes fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onResults(List<OuyaMod> mods, int totalResults) throws RemoteException;

  public void onError(int errorCode, String errorMessage) throws RemoteException;

}
