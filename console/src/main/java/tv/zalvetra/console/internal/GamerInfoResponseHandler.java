/*
 * Turns the service's JSON string answer into a GamerInfo and passes it, or a failure or cancel,
 * to the wrapped ResponseDispatcher, holding no state beyond that dispatcher.
 */
package tv.zalvetra.console.internal;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.GamerInfo;
import tv.zalvetra.console.api.OuyaResponseListener;

/**
 * Binder callback for gamer info. The service answers {"gamer":{"uuid":..,"username":..}}, which
 * is parsed here and handed to ResponseDispatcher, so the listener runs on the main thread.
 */
public class GamerInfoResponseHandler extends PurchaseListener.Stub {

    private ResponseDispatcher<GamerInfo> responder;

    public GamerInfoResponseHandler(OuyaResponseListener<GamerInfo> responseListener) {
        this.responder = new ResponseDispatcher<GamerInfo>(responseListener);
    }

    @Override
    public void onSuccess(String result) throws RemoteException {
        try {
            // A missing uuid or username becomes an empty string, but a missing gamer object or
            // unparsable text throws JSONException, which is reported as failure code -1 with the
            // parser's message and a null bundle.
            JSONObject gamer = new JSONObject(result).getJSONObject("gamer");
            responder.deliverSuccess(new GamerInfo(gamer.optString("uuid", ""), gamer.optString("username", "")));
        } catch (JSONException e) {
            responder.deliverFailure(-1, e.getMessage(), null);
        }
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
