/*
 * Adapts purchase-listener binder callbacks to an OuyaResponseListener of String. Success, failure
 * and cancel are forwarded unchanged to one ResponseDispatcher, which posts each call to the main
 * thread before the listener runs.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.RemoteException;

import tv.zalvetra.console.api.OuyaResponseListener;

public class StringResponseHandler extends PurchaseListener.Stub {

    private ResponseDispatcher<String> responder;

    public StringResponseHandler(OuyaResponseListener<String> responseListener) {
        this.responder = new ResponseDispatcher<String>(responseListener);
    }

    @Override
    public void onSuccess(String result) throws RemoteException {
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
