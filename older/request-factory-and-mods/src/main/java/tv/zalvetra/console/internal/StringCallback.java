/*
 * Does the same relay as the product-list callback, but for a single String reply: each remote
 * callback is forwarded unchanged to a ResponseDelegate wrapping the caller's listener.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.RemoteException;

import tv.zalvetra.console.api.OuyaResponseListener;

public class StringCallback extends IStringListener.StringStub {

    private ResponseDelegate<String> delegate;

    public StringCallback(OuyaResponseListener<String> listener) {
        delegate = new ResponseDelegate<String>(listener);
    }

    @Override
    public void onStringResult(String s) throws RemoteException {
        // The string is passed on as received, with no null check here.
        delegate.onResult(s);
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
