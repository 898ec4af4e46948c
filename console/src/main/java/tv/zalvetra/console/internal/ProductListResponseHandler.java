/*
 * Bridges product-listener binder callbacks to an OuyaResponseListener of a List of Product.
 * Success, failure and cancel arrive on a binder thread and are each handed to a single
 * ResponseDispatcher, which reposts them to the main thread.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.List;

import tv.zalvetra.console.api.OuyaResponseListener;
import tv.zalvetra.console.api.Product;

public class ProductListResponseHandler extends ProductListener.Stub {

    /**
     * One dispatcher per handler, so every callback for this request reaches the same listener.
     */
    private ResponseDispatcher<List<Product>> responder;

    public ProductListResponseHandler(OuyaResponseListener<List<Product>> responseListener) {
        this.responder = new ResponseDispatcher<List<Product>>(responseListener);
    }

    @Override
    public void onSuccess(List<Product> result) throws RemoteException {
        responder.deliverSuccess(result);
    }

    @Override
    public void onFailure(int errorCode, String errorMessage, Bundle errorBundle) throws RemoteException {
        responder.deliverFailure(errorCode, errorMessage, errorBundle);
    }

    @Override
    public void onCancel() throws RemoteException {
        responder.deliverCancel();
    }
}
