package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Xiaomi game SDK's platform (not the real SDK; the store is a billing and
 * sign-in service that is not rebuilt). Login answers with the account a test sets, else fails;
 * payments answer unpaid unless a test approves them; products and purchases are those the test
 * registered and the approved payments. Every answer comes back at once, on the calling thread.
 */
public class MiCommplatform {
    /** Login failed: no account signed in. */
    public static final int LOGIN_FAILED = -102;
    /** Payment not made. */
    public static final int PAY_UNPAID = -18006;

    private static MiCommplatform instance;

    private MiAppInfo appInfo;
    private MiAccountInfo account;
    private boolean paymentsApproved;
    private final Map<String, JSONObject> products = new LinkedHashMap<String, JSONObject>();
    private final JSONArray purchases = new JSONArray();

    public static synchronized MiCommplatform getInstance() {
        if (instance == null) {
            instance = new MiCommplatform();
        }
        return instance;
    }

    public static void Init(Context context, MiAppInfo appInfo) {
        getInstance().appInfo = appInfo;
    }

    /** For tests: a fresh store with no account, products or purchases. */
    public static synchronized void reset() {
        instance = new MiCommplatform();
    }

    /** For tests: the account a login answers with. */
    public void setAccount(MiAccountInfo account) {
        this.account = account;
    }

    /** For tests: whether payments go through. */
    public void approvePayments(boolean approved) {
        this.paymentsApproved = approved;
    }

    /** For tests: a product of the store. */
    public void addProduct(String productCode, String name, String price, String currencyCode, String type)
            throws JSONException {
        products.put(productCode, new JSONObject().put("productCode", productCode).put("name", name)
                .put("price", price).put("currencyCode", currencyCode).put("type", type));
    }

    public void miLogin(Activity activity, OnLoginProcessListener listener) {
        if (appInfo != null && account != null) {
            listener.finishLoginProcess(0, account);
        } else {
            listener.finishLoginProcess(LOGIN_FAILED, null);
        }
    }

    public void getProducts(Activity activity, JSONArray productCodes, MiResponseListener listener) {
        JSONArray found = new JSONArray();
        for (int i = 0; i < productCodes.length(); i++) {
            JSONObject product = products.get(productCodes.optString(i));
            if (product != null) {
                found.put(product);
            }
        }
        try {
            listener.onComplete(0, new JSONObject().put("products", found));
        } catch (JSONException e) {
            listener.onError(-1, null);
        }
    }

    public void miUniPayOffline(Activity activity, MiBuyInfoOffline buyInfo, OnPayProcessListener listener) {
        JSONObject product = products.get(buyInfo.getProductCode());
        if (!paymentsApproved || product == null) {
            listener.finishPayProcess(PAY_UNPAID);
            return;
        }
        try {
            purchases.put(new JSONObject().put("productCode", buyInfo.getProductCode())
                    .put("orderId", buyInfo.getCpOrderId()).put("purchaseDate", System.currentTimeMillis())
                    .put("price", Double.parseDouble(product.getString("price")))
                    .put("currencyCode", product.getString("currencyCode")));
        } catch (JSONException e) {
            listener.finishPayProcess(-1);
            return;
        }
        listener.finishPayProcess(0);
    }

    public void getPurchases(Activity activity, MiResponseListener listener) {
        try {
            listener.onComplete(0, new JSONObject().put("purchases", purchases));
        } catch (JSONException e) {
            listener.onError(-1, null);
        }
    }
}
