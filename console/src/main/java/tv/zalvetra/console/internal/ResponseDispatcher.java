/*
 * Moves listener callbacks onto the main thread. Each deliver method wraps one listener call in a
 * Runnable and posts it to a Handler on the main Looper. Callers on binder threads therefore
 * return at once, and the listener runs later on the main thread in posting order.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import tv.zalvetra.console.api.OuyaResponseListener;

public class ResponseDispatcher<T> {

    private OuyaResponseListener<T> responseListener;

    public ResponseDispatcher(OuyaResponseListener<T> responseListener) {
        this.responseListener = responseListener;
    }

    public void deliverSuccess(final T result) throws RemoteException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                responseListener.onSuccess(result);
            }
        });
    }

    public void deliverFailure(
            final int errorCode, 
            final String errorMessage, 
            final Bundle optionalData) 
        throws RemoteException {
        // The optional bundle may be null and is passed through as is; its values are captured
        // when posting and read only when the Runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                responseListener.onFailure(errorCode, errorMessage, optionalData);
            }
        });
    }

    public void deliverCancel() throws RemoteException {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                responseListener.onCancel();
            }
        });
    }
}
