/*
 * Exposes a purchase service across processes through Android Binder. On the calling side the
 * proxy writes the interface token and each argument into a Parcel in a fixed order, sends it with
 * a numeric code, and reads back the status the service wrote. On the service side the stub checks
 * the token, reads the arguments in that same order, calls the matching abstract method and writes
 * a no-exception status. asInterface hands out the local object in-process and a proxy otherwise.
 * Every method returns void, and listeners travel as binders so the service can report results by
 * calling back.
 */
package tv.zalvetra.console.internal;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.Purchasable;

/**
 * Binder contract for the purchase service. Transaction codes 1 to 12 follow the declaration order
 * of the methods. Renumbering a call or reordering its arguments breaks peers built against the
 * other side.
 */
public interface IIapServiceDefinition extends IInterface {
  /**
   * Abstract base that a concrete service extends by implementing the twelve interface methods.
   * Binder routes incoming transactions to onTransact, which unmarshals them and dispatches to
   * those methods on a Binder thread.
   */
  public abstract static class IIapServiceDefinitionStub extends Binder
      implements
        IIapServiceDefinition {
    /**
     * Client-side proxy. Every call blocks until the service replies, and rethrows any exception
     * the service reports.
     */
    private static class IIapServiceDefinitionProxy
        implements
          IIapServiceDefinition {
      /**
       * The binder of the service object. It is set once in the constructor, and every transact in
       * the proxy goes through it.
       */
      private IBinder remote;

      /**
       * Only asInterface creates a proxy, and only when the binder has no matching local
       * interface.
       */
      IIapServiceDefinitionProxy(IBinder b) {
        remote = b;
      }

      /**
       * Returning the wrapped binder lets the proxy be passed on or compared by its underlying
       * remote object.
       */
      @Override
      public IBinder asBinder() {
        return remote;
      }

      @Override
      public void initialize() throws RemoteException {
        // Both parcels come from Android's parcel pool. The finally block returns them even when
        // transact or readException throws.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          // No arguments; only the interface token is sent.
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");

          // Flags 0 makes this a blocking two-way call, so reply is filled before transact
          // returns. If the remote process has died, transact throws a RemoteException instead.
          remote.transact(1, data, reply, 0);

          // Reads the status written by the stub's writeNoException. If the service reported an
          // exception instead, it is rethrown here in the caller.
          reply.readException();
        } finally {
          // Recycling happens after readException, because it needs the reply's contents.
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void requestProducts(String packageName, List<Purchasable> purchasableList, ProductListener listener) throws RemoteException {
        // Follows the same obtain, write, transact, read-status and recycle sequence as
        // initialize, with arguments in declaration order.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          // writeTypedList writes a count and then each element. A null list is written as -1,
          // which createTypedArrayList reads back as null.
          data.writeTypedList(purchasableList);
          // The listener travels as a binder so the service can call back across processes. A null
          // listener is sent as a null binder.
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Case 2 reads package name, typed list, then listener binder, the same order as the
          // writes above.
          remote.transact(2, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void purchase(String packageName, Purchasable purchasable, PurchaseListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          // The 1 or 0 marker lets a null purchasable round-trip as null.
          if (purchasable != null) {
            data.writeInt(1);
            purchasable.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          // A null listener reaches the service as a null binder. Listener Stub.asInterface in
          // this same pattern returns null for it, so the service sees a null listener.
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Code 3 must stay in step with case 3, which reads name, marker, purchasable, listener.
          remote.transact(3, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * Sends only a package name and a purchase listener. Codes 4, 5 and 7 share exactly this
       * layout.
       */
      @Override
      public void queryPurchases(String packageName, PurchaseListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Cases 4, 5 and 7 read identical data, so a mismatched code would not fail while
          // reading. It would silently call the wrong service method.
          remote.transact(4, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void requestGamerUuid(String packageName, PurchaseListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Pairs with case 5, which calls requestGamerUuid.
          remote.transact(5, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void queryProductsByFlags(String packageName, int flags, List<Purchasable> purchasableList, ProductListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          // The flags value sits between the package name and the list; case 6 reads it in the
          // same position.
          data.writeInt(flags);
          data.writeTypedList(purchasableList);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          remote.transact(6, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void requestGamerInfo(String packageName, PurchaseListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Pairs with case 7, which calls requestGamerInfo. The layout is the same as codes 4 and
          // 5.
          remote.transact(7, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      /**
       * This call and the two after it report through an OptionsListener rather than a product or
       * purchase listener.
       */
      @Override
      public void sendOptions(Bundle options, OptionsListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          // The options bundle is optional and is marked by 1 or 0 before its contents.
          if (options != null) {
            data.writeInt(1);
            // The bundle writes its own contents. Case 8 rebuilds it with Bundle.CREATOR only when
            // the marker that precedes it is nonzero.
            options.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Pairs with case 8: marker, optional bundle, then the listener binder.
          remote.transact(8, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void fetchStatus(int statusFlags, OptionsListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          // This call carries no package name, unlike the others; case 9 reads the int first.
          data.writeInt(statusFlags);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Pairs with case 9, the only case that reads neither a package name nor a list.
          remote.transact(9, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void queryDetails(String packageName, OptionsListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Pairs with case 10. It is laid out like codes 4, 5 and 7, but case 10 rebuilds the
          // binder as an OptionsListener.
          remote.transact(10, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void requestItems(String packageName, String[] productIds, ProductListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          // writeStringArray writes a length and then the strings. A null array is sent as -1 and
          // read back as null.
          data.writeStringArray(productIds);

          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Pairs with case 11, which uses createStringArray to read the array back.
          remote.transact(11, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

      @Override
      public void requestItemsByFlags(String packageName, int marketplaceFlag, String[] productIds, ProductListener listener) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();

        try {
          data.writeInterfaceToken("tv.zalvetra.console.internal.IIapServiceDefinition");
          data.writeString(packageName);
          // The marketplace flag precedes the product ids; case 12 depends on this order.
          data.writeInt(marketplaceFlag);
          data.writeStringArray(productIds);
          data.writeStrongBinder((listener != null) ? listener.asBinder() : null);

          // Code 12 differs from code 11 only by the extra int before the array. Sending it under
          // code 11 would make case 11 read the int's bytes as part of the array.
          remote.transact(12, data, reply, 0);

          reply.readException();
        } finally {
          reply.recycle();
          data.recycle();
        }
      }
    }

    /**
     * Registers this object under the interface descriptor. In the same process,
     * queryLocalInterface then returns it and asInterface skips the proxy.
     */
    public IIapServiceDefinitionStub() {
      this.attachInterface(this, "tv.zalvetra.console.internal.IIapServiceDefinition");
    }

    /**
     * Returns the local implementation in-process, otherwise a proxy. A null binder gives null.
     */
    public static IIapServiceDefinition asInterface(IBinder o) {
      if (o == null)
        return null;
      // In the service's own process this finds the object registered by the stub constructor. For
      // a binder from another process it returns null, so a proxy is built.
      IInterface iface = o.queryLocalInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
      // The instanceof check keeps an object registered under the same descriptor but of another
      // type from being cast and returned.
      if (iface != null && iface instanceof IIapServiceDefinition) {
        return (IIapServiceDefinition) iface;
      }
      // A new proxy is made on each call, and nothing is cached.
      return new IIapServiceDefinitionProxy(o);
    }

    /**
     * Each case checks the token, reads the arguments in the proxy's order, and calls the method.
     * It then writes the no-exception marker that the proxy's readException expects.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
      // Locals are shared between cases, and each case assigns what it uses before the call.
      int requestFlags;
      // Only the locals a given case assigns are read by that case, so none carries a value from
      // one transaction to another.
      Bundle options;
      String packageName;
      Purchasable purchasable;
      List<Purchasable> purchasables;
      ProductListener productListener;
      String[] productIds;
      PurchaseListener purchaseListener;
      OptionsListener optionsListener;
      switch (code) {
        // Binder's descriptor query is answered without a token check and without calling any
        // service method.
        case INTERFACE_TRANSACTION:
          reply.writeString("tv.zalvetra.console.internal.IIapServiceDefinition");
          return true;
        case 1:
          // enforceInterface consumes the token written by the proxy and throws a
          // SecurityException if it does not match. No arguments are read or method called after
          // that.
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          initialize();
          // If initialize throws, this line is skipped, and the proxy never reads a no-exception
          // status from it.
          reply.writeNoException();
          return true;
        case 2:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          // Reads the count written by writeTypedList, then builds each element with
          // Purchasable.CREATOR. A count of -1 gives a null list.
          purchasables = data.createTypedArrayList(Purchasable.CREATOR);
          // The listener binder is turned back into an interface through the listener's own
          // asInterface.
          productListener = ProductListener.Stub.asInterface(data.readStrongBinder());
          requestProducts(packageName, purchasables, productListener);
          reply.writeNoException();
          return true;
        case 3:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          // A zero marker means the proxy sent a null purchasable, so nothing is read for it and
          // the next value is the listener binder.
          if (0 != data.readInt())
            purchasable = Purchasable.CREATOR.createFromParcel(data);
          else
            purchasable = null;
          // The purchase listener is read last, after the optional purchasable.
          purchaseListener = PurchaseListener.Stub.asInterface(data.readStrongBinder());
          // Arguments reach the implementation exactly as unmarshalled, and null purchasable or
          // listener values are passed through.
          purchase(packageName, purchasable, purchaseListener);
          reply.writeNoException();
          return true;
        case 4:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          // Reads the two values written by queryPurchases' proxy: package name, then listener
          // binder.
          packageName = data.readString();
          purchaseListener = PurchaseListener.Stub.asInterface(data.readStrongBinder());
          queryPurchases(packageName, purchaseListener);
          reply.writeNoException();
          return true;
        case 5:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          purchaseListener = PurchaseListener.Stub.asInterface(data.readStrongBinder());
          requestGamerUuid(packageName, purchaseListener);
          reply.writeNoException();
          return true;
        case 6:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          // The int is read before the list, matching queryProductsByFlags' write order.
          requestFlags = data.readInt();
          // Any mismatch in the write order would make this read the list count from the wrong
          // bytes.
          purchasables = data.createTypedArrayList(Purchasable.CREATOR);
          productListener = ProductListener.Stub.asInterface(data.readStrongBinder());
          queryProductsByFlags(packageName, requestFlags, purchasables, productListener);
          reply.writeNoException();
          return true;
        case 7:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          purchaseListener = PurchaseListener.Stub.asInterface(data.readStrongBinder());
          requestGamerInfo(packageName, purchaseListener);
          reply.writeNoException();
          return true;
        case 8:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          // The leading marker decides whether a bundle follows.
          if (0 != data.readInt())
            options = Bundle.CREATOR.createFromParcel(data);
          else
            options = null;
          // The binder is rebuilt as an OptionsListener because the proxy's sendOptions took that
          // listener type.
          optionsListener = OptionsListener.Stub.asInterface(data.readStrongBinder());
          sendOptions(options, optionsListener);
          reply.writeNoException();
          return true;
        case 9:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          // The status flags come first here, since this call carries no package name.
          requestFlags = data.readInt();
          // The binder read follows directly after the single int. Together they are everything
          // the fetchStatus proxy writes.
          optionsListener = OptionsListener.Stub.asInterface(data.readStrongBinder());
          fetchStatus(requestFlags, optionsListener);
          reply.writeNoException();
          return true;
        case 10:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          optionsListener = OptionsListener.Stub.asInterface(data.readStrongBinder());
          // Pairs with queryDetails, the only call that combines a package name with an
          // OptionsListener.
          queryDetails(packageName, optionsListener);
          reply.writeNoException();
          return true;
        case 11:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          // Reads the length and strings written by writeStringArray. A length of -1 gives a null
          // array.
          productIds = data.createStringArray();
          productListener = ProductListener.Stub.asInterface(data.readStrongBinder());
          requestItems(packageName, productIds, productListener);
          reply.writeNoException();
          return true;
        // The layout is name, int, string array, listener, mirroring requestItemsByFlags.
        case 12:
          data.enforceInterface("tv.zalvetra.console.internal.IIapServiceDefinition");
          packageName = data.readString();
          requestFlags = data.readInt(); // marketplace flag
          productIds = data.createStringArray();
          productListener = ProductListener.Stub.asInterface(data.readStrongBinder());
          // The implementation gets the marketplace flag as its second argument, in the same
          // position as the proxy's parameter.
          requestItemsByFlags(packageName, requestFlags, productIds, productListener);
          reply.writeNoException();
          return true;
      }
      // Other codes go to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }

  /**
   * Takes no arguments and delivers no callback. The caller learns only whether the service
   * reported an exception.
   */
  public void initialize() throws RemoteException;

  /**
   * A null list and a null listener both reach the implementation as null.
   */
  public void requestProducts(String packageName, List<Purchasable> purchasableList, ProductListener listener)
      throws RemoteException;

  /**
   * The purchasable crosses by value through its own parcel writer and CREATOR. Changes the
   * service makes to its copy are not sent back.
   */
  public void purchase(String packageName, Purchasable purchasable, PurchaseListener listener)
      throws RemoteException;

  public void queryPurchases(String packageName, PurchaseListener listener)
      throws RemoteException;

  public void requestGamerUuid(String packageName, PurchaseListener listener)
      throws RemoteException;

  /**
   * The flags int is passed through unchanged, and nothing in the marshalling code interprets it.
   */
  public void queryProductsByFlags(String packageName, int flags, List<Purchasable> purchasableList, ProductListener listener)
      throws RemoteException;

  public void requestGamerInfo(String packageName, PurchaseListener listener)
      throws RemoteException;

  public void sendOptions(Bundle options, OptionsListener listener)
      throws RemoteException;

  /**
   * The only method whose arguments begin with an int rather than a package name or bundle.
   */
  public void fetchStatus(int statusFlags, OptionsListener listener)
      throws RemoteException;

  public void queryDetails(String packageName, OptionsListener listener)
      throws RemoteException;

  public void requestItems(String packageName, String[] productIds, ProductListener listener)
      throws RemoteException;

  /**
   * Its argument order must match both the proxy's writes and case 12's reads. Reordering the
   * parameters without changing both breaks the wire layout.
   */
  public void requestItemsByFlags(String packageName, int marketplaceFlag, String[] productIds, ProductListener listener)
      throws RemoteException;

}
