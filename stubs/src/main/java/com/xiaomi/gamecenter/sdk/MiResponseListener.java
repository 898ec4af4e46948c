package com.xiaomi.gamecenter.sdk;

import org.json.JSONObject;

/**
 * Stand-in for the Xiaomi game SDK's response listener (not the real SDK).
 */
public abstract class MiResponseListener {
    protected abstract void onComplete(int code, JSONObject data);

    protected abstract void onError(int code, JSONObject data);
}
