/*
 * Adapts options-listener binder callbacks to an OuyaResponseListener of Bundle. Each of success,
 * failure and cancel is forwarded unchanged to one ResponseDispatcher. The dispatcher posts the
 * call to the main thread, so the listener runs there rather than on the binder thread that
 * received it.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.RemoteException;

import tv.zalvetra.console.api.OuyaResponseListener;

public class BundleResponseHandler extends OptionsListener.Stub {
    private ResponseDispatcher<Bundle> responder;

    public BundleResponseHandler(OuyaResponseListener<Bundle> responseListener) {
        this.responder = new ResponseDispatcher<Bundle>(responseListener);
    }

    @Override
    public void onSuccess(Bundle result) throws RemoteException {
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
