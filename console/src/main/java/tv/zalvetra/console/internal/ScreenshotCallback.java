/*
 * Reports either a loaded screenshot Bitmap or a plain failure from one process to another through
 * a Binder. ScreenshotCallbackProxy writes the descriptor token and, for code 1, a presence marker
 * and the image, then transacts and waits for the reply. ScreenshotCallbackStub.onTransact checks
 * the token, decodes the same layout and calls the abstract onScreenshotLoaded or
 * onScreenshotFailed a subclass provides.
 */
package tv.zalvetra.console.internal;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback with a loaded screenshot image, or its failure.
 */
public interface ScreenshotCallback extends IInterface {
  public abstract static class ScreenshotCallbackStub extends Binder
      implements
        ScreenshotCallback {
    private static class ScreenshotCallbackProxy
        implements
          ScreenshotCallback {
      private IBinder remote;

      ScreenshotCallbackProxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void onScreenshotLoaded(Bitmap image) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ScreenshotCallback");
          // The image may be null, so a 1 or 0 marker precedes it; a null image sends only 0, and
          // onScreenshotLoaded then receives null.
          if (image != null) {
            data.writeInt(1);
            image.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          // Flags 0 block the caller until the stub has handled the call and replied.
          remote.transact(1, data, reply, 0);

          // Rethrows any exception written by the receiving side.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void onScreenshotFailed() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.ScreenshotCallback");

          // Failure carries no arguments, so only the token travels with code 2.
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
    public static ScreenshotCallback asInterface(IBinder o) {
      if (o == null)
        return null;
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.ScreenshotCallback");
      if (iface != null && iface instanceof ScreenshotCallback) {
        return (ScreenshotCallback) iface;
      }
      return new ScreenshotCallbackProxy(o);
    }

    @Override
    public IBinder asBinder() {
      // The stub is the Binder object itself.
      return this;
    }

    /**
     * Each case checks the token, reads the arguments in the proxy's order, and calls the method.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.ScreenshotCallback");
          return true;
        case 1: {
          data.enforceInterface("tv.zalvetra.console.internal.ScreenshotCallback");
          // Reads the marker before the bitmap, mirroring the proxy; Bitmap.CREATOR runs only when
          // the marker is nonzero.
          Bitmap _arg0 = ((0 != data.readInt()) ? Bitmap.CREATOR.createFromParcel(data) : null);
          onScreenshotLoaded(_arg0);
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.ScreenshotCallback");
          onScreenshotFailed();
          reply.writeNoException();
          return true;
        }
      }
      // Codes other than 1 and 2 go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void onScreenshotLoaded(Bitmap image) throws RemoteException;

  public void onScreenshotFailed() throws RemoteException;

}
