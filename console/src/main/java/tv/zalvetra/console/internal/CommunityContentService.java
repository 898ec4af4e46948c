/*
 * Defines a Binder interface of 22 calls that work on OuyaMod records, their files and
 * screenshots, plus isAvailable, along with the code that carries those calls between processes. A
 * caller wraps a service IBinder with Stub.asInterface. The Proxy it gets back writes each call's
 * arguments into a Parcel, sends them under a numbered transact code and reads the reply. On the
 * receiving side, Stub.onTransact matches the code, reads the arguments back in the same order,
 * calls the abstract method a concrete subclass supplies, and writes an exception header followed
 * by any result. The proxy's write order, the stub's read order and the code numbers must change
 * together, since changing only one side corrupts every later field of that call.
 */
package tv.zalvetra.console.internal;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.content.OuyaMod;
import tv.zalvetra.console.api.content.OuyaModScreenshot;

/**
 * Binder contract of the console's community content service, codes 1 to 22 in declaration
 * order. createFile makes a mod's file, createScreenshotFile is where a screenshot is written,
 * and save saves the mod's record.
 */
public interface CommunityContentService extends IInterface {
  /**
   * Server-side base: a service extends this, implements the abstract methods, and hands the
   * object out as its IBinder, and incoming transactions reach those methods only through
   * onTransact.
   */
  public abstract static class Stub extends Binder
      implements
        CommunityContentService {
    private static class Proxy
        implements
          CommunityContentService {
      /**
       * Binder of the serving side; every proxy method sends through it, and asBinder returns it
       * so the proxy can itself be passed on as a binder.
       */
      private IBinder remote;

      Proxy(IBinder b) {
        remote = b;
      }

      @Override
      public IBinder asBinder() {
        return remote;
      }

      /**
       * Sends three strings, limit, offset, the listener's binder and version under code 1, and
       * returns once the service's search has run; the reply holds only the exception header, so
       * no result comes back here.
       */
      @Override
      public void search(String packageName, String sort, String category, int limit, int offset, ProgressListener listener, int version) throws RemoteException {
        // Both parcels come from the Parcel pool and go back through recycle in the finally block,
        // which runs even when transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // The descriptor token always goes first; the stub's enforceInterface reads it before
          // any argument and rejects a parcel built for another interface.
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          data.writeString(packageName);
          data.writeString(sort);
          data.writeString(category);
          data.writeInt(limit);
          data.writeInt(offset);
          // A null listener is written as a null binder rather than skipped, so the version int
          // after it stays at the position the stub reads it from.
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
          data.writeInt(version);

          // Flag 0 makes this a two-way call: the thread blocks until the other side has run the
          // method and filled reply.
          remote.transact(1, data, reply, 0);

          // Reads the header the stub wrote with writeNoException; if the service reported an
          // exception instead, it is rethrown here in the caller's thread before any result is
          // read.
          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends package name and version under code 2 and rebuilds the list the stub wrote with
       * writeTypedList; a null list on the service side is written as length -1 and comes back as
       * null, not as an empty list.
       */
      @Override
      public List<OuyaMod> getInstalled(String packageName, int version) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        List<OuyaMod> result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          data.writeString(packageName);
          data.writeInt(version);

          remote.transact(2, data, reply, 0);

          reply.readException();
          result = reply.createTypedArrayList(OuyaMod.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Same shape as search but keyed by one uuid under code 3, with nothing in the reply beyond
       * the exception header.
       */
      @Override
      public void get(String packageName, String uuid, ProgressListener listener, int version) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          data.writeString(packageName);
          data.writeString(uuid);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);
          data.writeInt(version);

          remote.transact(3, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 4; the stub writes 1 and then the mod, or only 0 when its getLocal returned null, so
       * a missing local mod reaches the caller as null.
       */
      @Override
      public OuyaMod getLocal(String packageName, String uuid, int version) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        OuyaMod result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          data.writeString(packageName);
          data.writeString(uuid);
          data.writeInt(version);

          remote.transact(4, data, reply, 0);

          reply.readException();
          // Example: a reply int of 0 yields null without reading further; an int of 1 hands the
          // bytes that follow to OuyaMod.CREATOR.
          result = ((0 != reply.readInt()) ? OuyaMod.CREATOR.createFromParcel(reply) : null);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 5; the mod goes out as a nullable parcelable, and the reply carries one long, the
       * value the service's download returned, read after the exception header.
       */
      @Override
      public long download(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        long result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          // The leading 1 or 0 tells the stub whether a mod body follows; the stub calls
          // OuyaMod.CREATOR only on a non-zero marker, so a null mod arrives there as null.
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(5, data, reply, 0);

          reply.readException();
          result = reply.readLong();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 6; only version goes out, and the result uses the same 1-or-0 marker as getLocal, so
       * create can hand back null.
       */
      @Override
      public OuyaMod create(int version) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        OuyaMod result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          data.writeInt(version);

          remote.transact(6, data, reply, 0);

          reply.readException();
          result = ((0 != reply.readInt()) ? OuyaMod.CREATOR.createFromParcel(reply) : null);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 7; the request is a marker-prefixed mod and the reply holds nothing but the exception
       * header, the same layout rate and flag use.
       */
      @Override
      public void stageForEdit(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(7, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 8; the mod is sent by value and nothing is read back into it, so changes the service
       * makes to its copy do not reach the caller's object.
       */
      @Override
      public void rate(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(8, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 9, laid out exactly like rate; only the transaction code tells the stub which method
       * to run.
       */
      @Override
      public void flag(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(9, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 10: a marker-prefixed mod, then filename; the Uri comes back behind its own 1-or-0
       * marker, so a null Uri from the service reaches the caller as null.
       */
      @Override
      public Uri createFile(OuyaMod mod, String filename) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Uri result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // The filename follows the mod body, so the stub finds it only after OuyaMod.CREATOR has
          // consumed exactly the bytes writeToParcel wrote.
          data.writeString(filename);

          remote.transact(10, data, reply, 0);

          reply.readException();
          result = ((0 != reply.readInt()) ? Uri.CREATOR.createFromParcel(reply) : null);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 11, with the same request and reply layout as createFile; the two differ only in
       * their code, so swapping the numbers on one side would silently run the other method.
       */
      @Override
      public Uri openFile(OuyaMod mod, String filename) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Uri result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeString(filename);

          remote.transact(11, data, reply, 0);

          reply.readException();
          result = ((0 != reply.readInt()) ? Uri.CREATOR.createFromParcel(reply) : null);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 12; the request matches createFile and openFile, but the reply carries no result.
       */
      @Override
      public void deleteFile(OuyaMod mod, String filename) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeString(filename);

          remote.transact(12, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 13; the reply is a typed array whose length comes first, with -1 standing for a null
       * array.
       */
      @Override
      public Uri[] getScreenshotUris(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Uri[] result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(13, data, reply, 0);

          reply.readException();
          // Example: a service result of two Uris is read as length 2 followed by the two entries;
          // a null result is read back as null.
          result = reply.createTypedArray(Uri.CREATOR);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 14; sends an OuyaModScreenshot rather than a mod, plus the callback's binder, and the
       * reply holds no screenshot data, only the exception header.
       */
      @Override
      public void loadScreenshot(OuyaModScreenshot screenshot, ScreenshotCallback callback) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (screenshot != null) {
            data.writeInt(1);
            screenshot.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder((callback != null) ? callback.asBinder() : null);

          remote.transact(14, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 15; same wire layout as createFile, with screenshotId in the place of filename.
       */
      @Override
      public Uri createScreenshotFile(OuyaMod mod, String screenshotId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        Uri result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeString(screenshotId);

          remote.transact(15, data, reply, 0);

          reply.readException();
          result = ((0 != reply.readInt()) ? Uri.CREATOR.createFromParcel(reply) : null);
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 16; the boolean travels as an int that the stub writes as 1 or 0.
       */
      @Override
      public boolean save(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(16, data, reply, 0);

          reply.readException();
          // Example: the stub answers true by writing 1, and 0 != 1 gives true here; a written 0
          // gives false, and any non-zero value would also read as true.
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 17; same request as createScreenshotFile, with no result in the reply.
       */
      @Override
      public void deleteScreenshotFile(OuyaMod mod, String screenshotId) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeString(screenshotId);

          remote.transact(17, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 18; same request and boolean reply as save.
       */
      @Override
      public boolean delete(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(18, data, reply, 0);

          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 19: a marker-prefixed mod, token, signature, then the listener's binder; the boolean
       * read at the end is the value the service's publish returned.
       */
      @Override
      public boolean publish(OuyaMod mod, String token, String signature, ICCPublishListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // The stub reads these back in this order as its second and third arguments, so swapping
          // them here would hand each value to the other parameter.
          data.writeString(token);
          data.writeString(signature);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          remote.transact(19, data, reply, 0);

          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 20; sends the mod and the listener's binder, with no value in the reply.
       */
      @Override
      public void unpublish(OuyaMod mod, ICCUnpublishListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          remote.transact(20, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Code 21 carries only the interface token; the reply is one int turned into a boolean the
       * same way save does it.
       */
      @Override
      public boolean isAvailable() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        boolean result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");

          remote.transact(21, data, reply, 0);

          reply.readException();
          result = (0 != reply.readInt());
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }

      /**
       * Code 22; the reply int is passed through unchanged, with no range check on this side.
       */
      @Override
      public int getDownloadProgress(OuyaMod mod) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        int result;
        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.CommunityContentService");
          if (mod != null) {
            data.writeInt(1);
            mod.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }

          remote.transact(22, data, reply, 0);

          reply.readException();
          result = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        return result;
      }
    }

    /**
     * Returns the local implementation in-process, otherwise a proxy. A null binder gives null.
     */
    public static CommunityContentService asInterface(IBinder o) {
      if (o == null)
        return null;
      // Asks the binder for a local object registered under this descriptor; only one that
      // implements this interface is returned directly, and calls to it then skip parceling.
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.CommunityContentService");
      if (iface != null && iface instanceof CommunityContentService) {
        return (CommunityContentService) iface;
      }
      // Any other binder gets a new Proxy, one per asInterface call, which wraps nothing but the
      // binder.
      return new Proxy(o);
    }

    /**
     * The stub is itself the Binder, so passing a service object to writeStrongBinder exposes this
     * onTransact to the other side.
     */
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
        // INTERFACE_TRANSACTION is the framework's descriptor query; answering with the descriptor
        // lets a client check which interface the binder serves.
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.CommunityContentService");
          return true;
        case 1: {
          // enforceInterface reads the token the proxy wrote first and throws SecurityException on
          // a mismatch, so a parcel meant for another interface never reaches search.
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          String _arg2 = data.readString();
          int _arg3 = data.readInt();
          int _arg4 = data.readInt();
          // The binder read here is null when the proxy sent no listener; its position between the
          // two ints must match the proxy's write order.
          ProgressListener _arg5 = ProgressListener.ProgressListenerStub.asInterface(data.readStrongBinder());
          int _arg6 = data.readInt();
          search(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6);
          // Written only after search returns normally; if search throws, this header is never
          // written.
          reply.writeNoException();
          return true;
        }
        case 2: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          String _arg0 = data.readString();
          int _arg1 = data.readInt();
          List<OuyaMod> _result = getInstalled(_arg0, _arg1);
          reply.writeNoException();
          // writeTypedList writes the size, or -1 for a null list, then each element, which the
          // proxy's createTypedArrayList reads back.
          reply.writeTypedList(_result);
          return true;
        }
        case 3: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          ProgressListener _arg2 = ProgressListener.ProgressListenerStub.asInterface(data.readStrongBinder());
          int _arg3 = data.readInt();
          get(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          return true;
        }
        case 4: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          String _arg0 = data.readString();
          String _arg1 = data.readString();
          int _arg2 = data.readInt();
          OuyaMod _result = getLocal(_arg0, _arg1, _arg2);
          reply.writeNoException();
          // Mirrors the proxy's read: the marker must come before the body, and a lone 0 marks
          // null.
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, 0);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 5: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          // Reads the marker the proxy wrote; a 0 skips CREATOR and passes null to download.
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          long _result = download(_arg0);
          reply.writeNoException();
          // The long follows the exception header, matching the proxy's readLong after
          // readException.
          reply.writeLong(_result);
          return true;
        }
        case 6: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          int _arg0 = data.readInt();
          OuyaMod _result = create(_arg0);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, 0);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 7: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          stageForEdit(_arg0);
          reply.writeNoException();
          return true;
        }
        case 8: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          rate(_arg0);
          reply.writeNoException();
          return true;
        }
        case 9: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          flag(_arg0);
          reply.writeNoException();
          return true;
        }
        case 10: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          // The filename is read only after CREATOR has consumed the mod body, the same order the
          // proxy wrote them in.
          String _arg1 = data.readString();
          Uri _result = createFile(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, 0);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 11: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          String _arg1 = data.readString();
          Uri _result = openFile(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, 0);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 12: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          String _arg1 = data.readString();
          deleteFile(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 13: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          Uri[] _result = getScreenshotUris(_arg0);
          reply.writeNoException();
          // A null array becomes length -1, which the proxy's createTypedArray turns back into
          // null.
          reply.writeTypedArray(_result, 0);
          return true;
        }
        case 14: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          // This case uses OuyaModScreenshot.CREATOR, not OuyaMod's, since the proxy writes a
          // screenshot here; the wrong creator would misread every field after it.
          OuyaModScreenshot _arg0 = ((0 != data.readInt()) ? OuyaModScreenshot.CREATOR.createFromParcel(data) : null);
          ScreenshotCallback _arg1 = ScreenshotCallback.ScreenshotCallbackStub.asInterface(data.readStrongBinder());
          loadScreenshot(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 15: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          String _arg1 = data.readString();
          Uri _result = createScreenshotFile(_arg0, _arg1);
          reply.writeNoException();
          if (_result != null) {
            reply.writeInt(1);
            _result.writeToParcel(reply, 0);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
        case 16: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          boolean _result = save(_arg0);
          reply.writeNoException();
          // The boolean goes out as 1 or 0, the int the proxy compares against 0.
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 17: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          String _arg1 = data.readString();
          deleteScreenshotFile(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 18: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          boolean _result = delete(_arg0);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 19: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          String _arg1 = data.readString();
          // Token is read before signature, the order the proxy writes them, and both are read
          // before the listener binder.
          String _arg2 = data.readString();
          ICCPublishListener _arg3 = ICCPublishListener.ICCPublishListenerStub.asInterface(data.readStrongBinder());
          boolean _result = publish(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 20: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          ICCUnpublishListener _arg1 = ICCUnpublishListener.ICCUnpublishListenerStub.asInterface(data.readStrongBinder());
          unpublish(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case 21: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          boolean _result = isAvailable();
          reply.writeNoException();
          reply.writeInt(_result ? 1 : 0);
          return true;
        }
        case 22: {
          data.enforceInterface("tv.zalvetra.console.internal.CommunityContentService");
          OuyaMod _arg0 = ((0 != data.readInt()) ? OuyaMod.CREATOR.createFromParcel(data) : null);
          int _result = getDownloadProgress(_arg0);
          reply.writeNoException();
          // The progress int goes out exactly as getDownloadProgress returned it.
          reply.writeInt(_result);
          return true;
        }
      }
      // Codes not handled above go to Binder's default handling, which answers framework
      // transactions and returns false for codes it does not know.
      return super.onTransact(code, data, reply, flags);
    }
  }

  public void search(String packageName, String sort, String category, int limit, int offset, ProgressListener listener, int version) throws RemoteException;

  public List<OuyaMod> getInstalled(String packageName, int version) throws RemoteException;

  public void get(String packageName, String uuid, ProgressListener listener, int version) throws RemoteException;

  public OuyaMod getLocal(String packageName, String uuid, int version) throws RemoteException;

  public long download(OuyaMod mod) throws RemoteException;

  public OuyaMod create(int version) throws RemoteException;

  public void stageForEdit(OuyaMod mod) throws RemoteException;

  public void rate(OuyaMod mod) throws RemoteException;

  public void flag(OuyaMod mod) throws RemoteException;

  public Uri createFile(OuyaMod mod, String filename) throws RemoteException;

  public Uri openFile(OuyaMod mod, String filename) throws RemoteException;

  public void deleteFile(OuyaMod mod, String filename) throws RemoteException;

  public Uri[] getScreenshotUris(OuyaMod mod) throws RemoteException;

  public void loadScreenshot(OuyaModScreenshot screenshot, ScreenshotCallback callback) throws RemoteException;

  public Uri createScreenshotFile(OuyaMod mod, String screenshotId) throws RemoteException;

  public boolean save(OuyaMod mod) throws RemoteException;

  public void deleteScreenshotFile(OuyaMod mod, String screenshotId) throws RemoteException;

  public boolean delete(OuyaMod mod) throws RemoteException;

  public boolean publish(OuyaMod mod, String token, String signature, ICCPublishListener listener) throws RemoteException;

  public void unpublish(OuyaMod mod, ICCUnpublishListener listener) throws RemoteException;

  public boolean isAvailable() throws RemoteException;

  public int getDownloadProgress(OuyaMod mod) throws RemoteException;

}
