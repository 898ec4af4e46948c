/*
 * Wraps an OuyaResponseListener so that each notify call posts the matching listener callback to
 * the main looper. Callers on other threads can report success, failure or cancel, and each call
 * returns before the listener runs.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import tv.zalvetra.console.api.OuyaResponseListener;

/**
 * Delegates responses to the main thread.
 */
public class MainThreadListener <T> {

    private OuyaResponseListener<T> listener;

    public MainThreadListener(OuyaResponseListener<T> listener) {
        this.listener = listener;
    }

    public void notifySuccess(final T result) throws RemoteException {
        // A Handler on the main looper is made per call. Posts made from one thread run on the
        // main thread in the order they were made.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    public void notifyFailure(final int errorCode, final String errorMessage, final Bundle errorBundle) throws RemoteException {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                listener.onFailure(errorCode, errorMessage, errorBundle);
            }
        });
    }

    public void notifyCancel() throws RemoteException {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                listener.onCancel();
            }
        });
    }
}
