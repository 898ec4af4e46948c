/*
 * Receives a product-list reply through a remote callback stub and passes each outcome (the list,
 * a failure with code, message and optional bundle, or a cancel) to a ResponseDelegate built
 * around the caller's listener.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.api.Product;

public class ProductListCallback extends IProductListListener.ProductListStub {

    /**
     * Set once in the constructor; all three callbacks reach the listener only through it.
     */
    private ResponseDelegate<List<Product>> delegate;

    public ProductListCallback(OuyaResponseListener<List<Product>> listener) {
        delegate = new ResponseDelegate<List<Product>>(listener);
    }

    @Override
    public void onProductsResult(List<Product> result) throws RemoteException {
        delegate.onResult(result);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle optionalData) throws RemoteException {
        delegate.onFailure(errorCode, errorMessage, optionalData);
    }

    @Override
    public void onCancel() throws RemoteException {
        delegate.onCancel();
    }
}
