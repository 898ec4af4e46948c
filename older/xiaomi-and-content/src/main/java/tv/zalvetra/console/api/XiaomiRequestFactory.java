/*
 * Connects the request factory to the MiCommplatform SDK for login, product lookup, receipts and
 * offline purchases. Each create*Request method builds an SDK-specific request and wraps it in a
 * LoginRunnable, which logs in once, caches the gamer's uuid, nickname and JSON in this factory,
 * then posts the wrapped request to the main thread. RequestQueue runs queued runnables one at a
 * time on the main looper, using the shared requestInProgress flag under lock. Every request's
 * success, failure and cancel paths call onRequestFinished, which clears that flag so the next
 * queued runnable can start.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.MiResponseListener;
import com.xiaomi.gamecenter.sdk.OnLoginProcessListener;
import com.xiaomi.gamecenter.sdk.OnPayProcessListener;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline;
import com.xiaomi.gamecenter.sdk.entry.MiGameType;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Integrate OUYA Facade with Xiaomi IAP
 */
class XiaomiRequestFactory extends RequestFactory
{
    /**
     * Every login retry, queued request and drain pass is posted here, so they all run on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards requestInProgress, shared by the drain task and onRequestFinished.
     */
    private final Object lock = new Object();
    /**
     * Set true when the drain task starts a runnable; cleared only by onRequestFinished, which
     * each request calls when it reports success, failure or cancel.
     */
    private boolean requestInProgress;
    /**
     * Read from the bundle in restoreState and handed to MiAppInfo.
     */
    private String appId;
    private String appKey;

    /**
     * JSON of the form {"gamer":{"uuid":...,"username":...}}, set after a successful login; null
     * means not logged in, which makes LoginRunnable log in and makes the gamer info and uuid
     * requests fail with "Not logged in".
     */
    String gamerJson;
    String uuid;
    String username;

    XiaomiRequestFactory(OuyaFacade facade) {
        super(facade);
    }

    private static void logDebug(String msg) {
        log(msg, null);
    }

    /**
     * Writes only when the "OUYA-XRF" tag is loggable at DEBUG; the Log.e calls elsewhere are not
     * gated by this check.
     */
    private static void log(String msg, Throwable e) {
        if (Log.isLoggable("OUYA-XRF", Log.DEBUG)) {
            if (e != null) {
                Log.d("OUYA-XRF", msg, e);
            } else {
                Log.d("OUYA-XRF", msg);
            }
        }
    }

    @Override
    void restoreState(Context context, Bundle bundle) {
        // Initializing the SDK
        appId = bundle.getString("tv.zalvetra.xiaomi_app_id");
        appKey = bundle.getString("tv.zalvetra.xiaomi_app_key");
        // The SDK is initialized with the app id and key from the bundle and the offline game
        // type; the bundle keys must be present or null is passed on.
        MiAppInfo appInfo = new MiAppInfo();
        appInfo.setAppId(appId);
        appInfo.setAppKey(appKey);
        appInfo.setAppType(MiGameType.offline);
        // Intialize
        MiCommplatform.Init(context, appInfo);
    }

    <T> Runnable wrapRequest(Activity activity, RequestRunnable<T> request) {
        // Every request built below goes through this wrapper, so none runs before the login step
        // has filled gamerJson or reported a failure or cancel to it.
        return new LoginRunnable<T>(this, facade, activity, request);
    }

    @Override
    Runnable createProductListRequest(Activity activity, List<Purchasable> products, OuyaResponseListener<List<Product>> productListListener) {
        return wrapRequest(activity, new ProductsRequest(activity, products, productListListener));
    }

    @Override
    Runnable createGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> gamerInfoListener) {
        return wrapRequest(activity, new XiaomiGamerInfoRequest(activity, gamerInfoListener));
    }

    @Override
    Runnable createGamerUuidRequest(Activity activity, OuyaResponseListener<String> gamerUuidResponseListener) {
        return wrapRequest(activity, new UuidRequest(activity, gamerUuidResponseListener));
    }

    @Override
    Runnable createPurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> purchaseResultListener) {
        return wrapRequest(activity, new XiaomiPurchaseRequest(activity, purchasable, purchaseResultListener));
    }

    @Override
    Runnable createReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsResponseListener) {
        return wrapRequest(activity, new PurchasesRequest(activity, receiptsResponseListener));
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for every request code; no request here reads activity results.
        return false;
    }

    @Override
    RequestQueueProcessor getQueueProcessor() {
        // Each call returns a new queue, but all of them share this factory's lock and
        // requestInProgress flag.
        return new RequestQueue(this);
    }

    /**
     * Defers a request until the facade is initialized and a gamer is logged in, starting at most
     * one SDK login at a time across all instances and retrying by re-posting itself to the main
     * handler.
     */
    private static class LoginRunnable<T> implements Runnable {
        private static final Object loginLock = new Object();
        /**
         * Static, so it is shared by every LoginRunnable; it holds the instance that owns the
         * login in progress, or null when none does.
         */
        private static Object activeLogin;
        private final XiaomiRequestFactory owner;
        private final RequestRunnable<T> request;
        private final Activity activity;
        private final OuyaFacade facade;

        public LoginRunnable(XiaomiRequestFactory owner, OuyaFacade facade, Activity activity, RequestRunnable<T> request) {
            this.owner = owner;
            this.request = request;
            this.activity = activity;
            this.facade = facade;
        }

        private void scheduleRun() {
            owner.mainHandler.post(this);
        }

        @Override
        public void run() {
            // A runnable that is not the active login waits while another login is running, and
            // every runnable waits until the facade is initialized.
            if (facade.initialized &&
                    (activeLogin == null || activeLogin == this)) {
                if (owner.gamerJson == null) {
                    synchronized (loginLock) {
                        // Checked again inside loginLock so that two runnables cannot both start a
                        // login.
                        if (activeLogin == null) {
                            activeLogin = this;
                            MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
                                @Override
                                public void finishLoginProcess(int code, MiAccountInfo iMiAccount) {
                                    logDebug("LoginWrapper finished login process");
                                    // Code 0 stores the account details and re-runs this runnable;
                                    // on that next run gamerJson is set, so the wrapped request is
                                    // posted.
                                    if (0 == code) {
                                        // login success
                                        Long uid = iMiAccount.getUid();
                                        owner.uuid = uid.toString();
                                        owner.username = iMiAccount.getNikename();
                                        JSONObject object = new JSONObject();
                                        try {
                                            JSONObject gamerObject = new JSONObject();
                                            gamerObject.put("uuid", owner.uuid);
                                            gamerObject.put("username", owner.username);
                                            object.put("gamer", gamerObject);
                                            // Example: uid 42 and nickname "neo" give
                                            // {"gamer":{"uuid":"42","username":"neo"}}.
                                            owner.gamerJson = object.toString();
                                        } catch (JSONException ex) {
                                            owner.gamerJson = null;
                                        }
                                        scheduleRun();
                                    } else if (-12 == code) {
                                        // Login codes other than 0 end the wrapped request at once
                                        // and release activeLogin so another runnable can start a
                                        // login. Here -12 is reported as a cancel.
                                        request.postCancel();
                                        activeLogin = null;
                                    } else if (-102 == code ||
                                            -103 == code) {
                                        // Codes -102 and -103 become a failure carrying the SDK
                                        // code.
                                        request.postFailure(code, "Unable to login to Mi account", null);
                                        activeLogin = null;
                                    } else {
                                        // Unknown Error
                                        request.postFailure(code, "Unknown error", null);
                                        // Any other non-zero code is also passed through as a
                                        // failure.
                                        activeLogin = null;
                                    }
                                }
                            });
                        } else {
                            // Another runnable took activeLogin between the outer check and the
                            // lock, so this one tries again later.
                            scheduleRun();
                        }
                    }
                } else {
                    logDebug("LoginWrapper - already logged in, running wrapped request");
                    // Releases activeLogin after posting, so the next waiting runnable can run its
                    // own request or see that it is already logged in.
                    owner.mainHandler.post(request);
                    activeLogin = null;
                }
            } else {
                // Facade not initialized yet, or another login is active: poll by re-posting.
                scheduleRun();
            }
        }
    }

        /**
         * Fetches product details for the given purchasables from the SDK and converts each
         * returned JSON entry into a Product.
         */
        private class ProductsRequest extends ProductListRequest {
            /**
             * Product ids in the same order as the purchasable list; an empty list sends an empty
             * array.
             */
            private JSONArray productIds = new JSONArray();
            public ProductsRequest(Activity activity, List<Purchasable> products, OuyaResponseListener<List<Product>> productListListener) {
                super(activity, products, productListListener);
                for(Purchasable p : products) {
                    productIds.put(p.productId);
                }
            }

            @Override
            void performRequest() throws RemoteException {
                logDebug("getProducts starting!");
                // The result arrives through the listener. onComplete needs a non-null body with a
                // "products" array, and any missing piece becomes failure code 3002.
                MiCommplatform.getInstance().getProducts(activity, productIds, new MiResponseListener() {
                    @Override
                    protected void onComplete(int arg0, JSONObject arg1) {
                        logDebug("getProducts received code: " + arg0);
                        if (null != arg1) {
                            List<Product> results = new ArrayList<Product>();
                            JSONArray arrays = arg1.optJSONArray("products");
                            if (null == arrays) {
                                postFailure(3002, "No products returned from server", null);
                                return;
                            }
                            int length =arrays.length();
                            try {
                                // One non-numeric price fails the whole list with 3002, and
                                // nothing is delivered.
                                for (int i = 0; i < length; i++) {
                                    JSONObject jObject = arrays.optJSONObject(i);
                                    results.add(parseProduct(jObject));

                                }
                                deliverProducts(results);
                            } catch (NumberFormatException e) {
                                postFailure(3002, e.getMessage(), null);
                            }
                        } else {
                            // Unknown Error
                            postFailure(3002, "General Error", null);
                        }
                    }

                    @Override
                    protected void onError(int arg0, JSONObject arg1) {
                        Log.e("OUYA-XRF", "getProducts onError received code: " + arg0);
                        // SDK errors pass the SDK's own code through, not 3002.
                        postFailure(arg0, "General Error: " + arg0, null);
                    }
                });
            }

            /**
             * Maps one product entry. Missing string fields become empty strings, so a missing
             * price reaches parseDouble as "" and throws NumberFormatException.
             */
            private Product parseProduct(JSONObject prod) throws NumberFormatException {
                final String productCode = prod.optString("productCode");
                final String typeName = prod.optString("type");
                final String productName = prod.optString("name");
                final String productDescription = prod.optString("description");
                final String currencyCode = prod.optString("currencyCode");
                final String price = prod.optString("price");
                // The type match ignores case, so "Consumable" gives CONSUMABLE, and an unlisted
                // type such as "bundle" stays UNKNOWN.
                Product.Type type = Product.Type.UNKNOWN;
                if ("consumable".equalsIgnoreCase(typeName)) {
                    type = Product.Type.CONSUMABLE;
                } else if ("entitlement".equalsIgnoreCase(typeName)) {
                    type = Product.Type.ENTITLEMENT;
                } else if ("subscription".equalsIgnoreCase(typeName)) {
                    type = Product.Type.SUBSCRIPTION;
                }

                final double discountPercent = 0;
                // Example: price "0.99" gives 0.99 for both current and base price, with a 0
                // discount percent.
                final double priceInDollars = Double.parseDouble(price);
                final double basePriceInDollars = priceInDollars;

                return new Product(productCode, productName, 0, priceInDollars,
                        currencyCode, basePriceInDollars, discountPercent,
                        productDescription, null, type);
            }

            /**
             * Passes the list to the base success path, then clears requestInProgress so the queue
             * can move on.
             */
            protected void deliverProducts(List<Product> products) {
                super.postSuccess(products);
                onRequestFinished();
            }

            @Override
            protected void postFailure(int code, String reason, Bundle details) {
                super.postFailure(code, reason, details);
                onRequestFinished();
            }

            @Override
            protected void postCancel() {
                super.postCancel();
                onRequestFinished();
            }

            /**
             * Routes any success through deliverProducts so the in-progress flag is cleared on
             * this path too.
             */
            @Override
            protected void postSuccess(Object response) {
                deliverProducts((List<Product>)response);
            }
        }

        /**
         * Answers gamer info from the cached login JSON without calling the SDK.
         */
        private class XiaomiGamerInfoRequest extends RequestFactory.GamerInfoRequest {
            public XiaomiGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> gamerInfoResponseListener) {
                super(activity, gamerInfoResponseListener);
            }

            @Override
            void performRequest() throws RemoteException {
                // A null gamerJson means login never succeeded or building its JSON failed.
                if(gamerJson != null) {
                    try {
                        JSONObject gamerObject = new JSONObject(gamerJson);
                        // getJSONObject throws if "gamer" is absent, which is reported as failure
                        // -1. Missing uuid or username fields default to empty strings instead.
                        JSONObject gamer = gamerObject.getJSONObject("gamer");
                        String uuid = gamer.optString("uuid", "");
                        String username = gamer.optString("username", "");
                        deliverGamerInfo(new GamerInfo(uuid, username));
                    } catch (JSONException e) {
                        Log.e("OUYA-XRF", "Exception parsing gamer info", e);
                        postFailure(-1, e.getMessage(), null);
                    }
                } else {
                    postFailure(-1, "Not logged in", null);
                }
            }

            /**
             * Like the other deliver methods, this hands the result to the base class first and
             * then clears requestInProgress.
             */
            protected void deliverGamerInfo(GamerInfo gamerInfo) {
                super.postSuccess(gamerInfo);
                onRequestFinished();
            }

            @Override
            protected void postFailure(int code, String reason, Bundle details) {
                super.postFailure(code, reason, details);
                onRequestFinished();
            }

            @Override
            protected void postCancel() {
                super.postCancel();
                onRequestFinished();
            }

            @Override
            protected void postSuccess(Object response) {
                deliverGamerInfo((GamerInfo)response);
            }
        }

        /**
         * Answers the gamer uuid cached by login, without calling the SDK.
         */
        private class UuidRequest extends GamerUuidRequest {
            public UuidRequest(Activity activity, OuyaResponseListener<String> requestGamerUuidListener) {
                super(activity, requestGamerUuidListener);
            }

            @Override
            void performRequest() throws RemoteException {
                // Availability is judged by gamerJson, not by uuid, although both are set in the
                // same login callback.
                if(gamerJson != null) {
                    deliverUuid(uuid);
                } else {
                    postFailure(-1, "Not logged in", null);
                }
            }

            protected void deliverUuid(String uuid) {
                super.postSuccess(uuid);
                onRequestFinished();
            }

            @Override
            protected void postFailure(int code, String reason, Bundle details) {
                super.postFailure(code, reason, details);
                onRequestFinished();
            }

            @Override
            protected void postCancel() {
                super.postCancel();
                onRequestFinished();
            }

            @Override
            protected void postSuccess(Object response) {
                deliverUuid((String)response);
            }
        }

        /**
         * Fetches the gamer's past purchases from the SDK and converts each into a Receipt tagged
         * with the cached uuid.
         */
        private class PurchasesRequest extends ReceiptsRequest {
            PurchasesRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsResponseListener) {
                super(activity, receiptsResponseListener);
            }

            @Override
            void performRequest() throws RemoteException {
                logDebug("getPurchases starting!");
                MiCommplatform.getInstance().getPurchases(activity, new MiResponseListener() {
                    @Override
                    protected void onComplete(int arg0, JSONObject arg1) {
                        logDebug("getPurchases received code: " + arg0);
                        List<Receipt> results = new ArrayList<Receipt>();
                        // 1008: request succeeded without any purchases
                        if(arg0 == 1008) {
                            // Code 1008 yields an empty receipt list even when the body is null.
                            deliverReceipts(results);
                        } else  if (null != arg1) {
                            // A non-null body without a "purchases" array is a 3002 failure.
                            JSONArray arrays = arg1.optJSONArray("purchases");
                            if (null == arrays) {
                                postFailure(3002, "Server did not return purchase list", null);
                                return;
                            }
                            int length =arrays.length();

                            // A receipt that cannot be parsed fails the whole request with 3002
                            // and the exception message.
                            try {
                                for (int i = 0; i < length; i++) {
                                    JSONObject jObject = arrays.optJSONObject(i);
                                    Receipt r = parseReceipt(jObject);
                                    results.add(r);

                                }
                                deliverReceipts(results);
                            } catch (ParseException e) {
                                postFailure(3002, e.getMessage(), null);
                            } catch (JSONException e) {
                                postFailure(3002, e.getMessage(), null);
                            }
                        } else {
                            // Unknown Error
                            postFailure(3002, "General error", null);
                        }
                    }

                    @Override
                    protected void onError(int arg0, JSONObject arg1) {
                        // The SDK may also report 1008 through onError; it is handled the same
                        // way, as success with no receipts.
                        if(arg0 == 1008) {
                            List<Receipt> results = new ArrayList<Receipt>();
                            deliverReceipts(results);
                        } else {
                            Log.e("OUYA-XRF", "getPurchases onError received code: " + arg0);
                            postFailure(arg0, "General Error: " + arg0, null);
                        }
                    }
                });
            }

            /**
             * Maps one purchase entry. orderId is required, through getString; the other fields
             * fall back to defaults when absent.
             */
            private Receipt parseReceipt(JSONObject purchase) throws JSONException, ParseException {
                Date purchaseDate = null;
                String purchaseDateKey = "purchaseDate";
                if (purchase.has(purchaseDateKey)) {
                    // purchaseDate is read as epoch milliseconds, so 1000 becomes one second after
                    // the epoch; it stays null if the key is absent.
                    purchaseDate = new Date(purchase.getLong(purchaseDateKey));
                }
                // The generated date is always the epoch itself, time 0.
                Date generatedDate = new Date();
                generatedDate.setTime(0);

                String productCode = purchase.optString("productCode");
                String orderId = purchase.getString("orderId");

                // The receipt's gamer id comes from the login cache, not from the purchase entry,
                // and the order id also serves as the purchase token.
                String gamerUuid = uuid;
                String purchaseToken = orderId;

                // currency where purchased
                String currency = purchase.optString("currencyCode", "USD");
                // price in the currency above
                double price = purchase.optDouble("price", 0.0);

                // A missing currency gives "USD", a missing price gives 0.0 and a missing
                // priceInCents gives 0, so a sparse entry still builds a Receipt.
                int priceInCents = purchase.optInt("priceInCents", 0);

                return new Receipt(productCode, priceInCents, purchaseDate, generatedDate, gamerUuid, purchaseToken, price, currency);
            }

            /**
             * Hands the receipts to the base class, then clears requestInProgress.
             */
            protected void deliverReceipts(Collection<Receipt> receipts) {
                super.postSuccess(receipts);
                onRequestFinished();
            }

            @Override
            protected void postFailure(int code, String reason, Bundle details) {
                super.postFailure(code, reason, details);
                onRequestFinished();
            }

            @Override
            protected void postCancel() {
                super.postCancel();
                onRequestFinished();
            }

            @Override
            protected void postSuccess(Object response) {
                deliverReceipts((Collection<Receipt>)response);
            }
        }

        /**
         * Buys one unit of a product through the SDK's offline payment call, using the order id
         * the purchasable carries.
         */
        private class XiaomiPurchaseRequest extends RequestFactory.PurchaseRequest {
            final String orderId;

            XiaomiPurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> purchaseResultListener) {
                super(activity, purchasable, purchaseResultListener);
                // Captured at construction and reused in the SDK order and in the PurchaseResult.
                this.orderId = purchasable.getOrderId();
            }

            @Override
            void performRequest() throws RemoteException {
                MiBuyInfoOffline miBuyInfoOffline = new MiBuyInfoOffline();
                miBuyInfoOffline.setCpOrderId(orderId);
                miBuyInfoOffline.setProductCode(purchasable.getProductId());
                // Every purchase is for a count of exactly one unit.
                miBuyInfoOffline.setCount(1);
                MiCommplatform.getInstance().miUniPayOffline(activity, miBuyInfoOffline, new OnPayProcessListener() {
                    @Override
                    public void finishPayProcess(int code) {
                        logDebug("miUniPayOffline received code: " + code);
                        // Both 0 and -18005 are delivered as success, and the PurchaseResult keeps
                        // whichever code arrived. -18004 is delivered as a cancel, and any other
                        // code as a failure carrying that code.
                        if (0 == code || -18005 == code) {
                            // Purchase successful.
                            PurchaseResult result = new PurchaseResult(code, orderId, purchasable.getProductId());
                            deliverResult(result);
                        } else if(-18004 == code) {
                            // Purchase cancelled.
                            postCancel();
                        } else {
                            // error
                            postFailure(code, "An error occurred", null);
                        }
                    }
                });
            }

            /**
             * Hands the result to the base class, then clears requestInProgress so the queue can
             * start the next item.
             */
            protected void deliverResult(PurchaseResult result) {
                super.postSuccess(result);
                onRequestFinished();
            }

            @Override
            protected void postFailure(int code, String reason, Bundle details) {
                super.postFailure(code, reason, details);
                onRequestFinished();
            }

            @Override
            protected void postCancel() {
                super.postCancel();
                onRequestFinished();
            }

            @Override
            protected void postSuccess(Object response) {
                deliverResult((PurchaseResult)response);
            }
        }

    /**
     * Runs queued runnables one at a time on the main looper. It starts the next only after the
     * previous request has called onRequestFinished, so a login and its wrapped request finish
     * before the next item begins.
     */
    class RequestQueue extends RequestFactory.RequestQueueProcessor {
        private final List<Runnable> queue = new LinkedList<Runnable>();
        /**
         * Starts true, so items added before any processRequests call are drained at once.
         */
        private boolean enabled = true;
        private boolean draining;
        /**
         * Each pass runs at most one item and re-posts itself while items remain. Example: with
         * [A, B], the first pass runs A and re-posts; later passes see requestInProgress and keep
         * re-posting until A's request finishes; then B runs.
         */
        private Runnable drainTask = new Runnable() {
            @Override
            public void run() {
                // When a request is still in progress just check back later;
                // lock to ensure we are not checking in the middle of a request finishing
                synchronized (lock) {
                    // A busy queue polls through the main handler, not by blocking, so the SDK
                    // callbacks posted to that thread can still run.
                    if (requestInProgress) {
                        mainHandler.post(this);
                        return;
                    }

                    Runnable r = null;
                    // The only time we want to lock the queue is if we remove
                    // or add an item, otherwise let other threads modify the
                    // queue
                    synchronized (queue) {
                        if (queue.size() > 0) {
                            r = queue.remove(0);
                        }
                    }
                    if (r != null) {
                        // Set before run, because the item may be a LoginRunnable that only
                        // re-posts itself; the flag then holds until the wrapped request reports
                        // its outcome.
                        requestInProgress = true;
                        logDebug("Processing single item");
                        r.run();
                    }

                    // Again, we want to make sure we have the lock in case
                    // changes were made to the queue
                    synchronized (queue) {
                        // When disabled, the pass does not re-post, so draining stops until
                        // processRequests(true) or addToQueue posts the task again.
                        if (enabled) {
                            if (queue.size() == 0) {
                                // No more items in the queue
                                logDebug("..No more items to process");
                                draining = false;
                            } else {
                                logDebug("..More items in queue.");
                                // queue the task up on this thread
                                mainHandler.post(drainTask);
                            }
                        }
                    }
                }
            }
        };

        public RequestQueue(RequestFactory queueRequests) {
            super(queueRequests);
        }

        @Override
        public boolean isProcessingRequests() {
            return enabled;
        }

        @Override
        public void processRequests(boolean processRequests) {
            // Holding the queue monitor keeps the enabled change and the post or removal in step
            // with addToQueue.
            synchronized (queue) {
                enabled = processRequests;
                if (enabled && !draining) {
                    mainHandler.post(drainTask);
                } else if (!enabled) {
                    // Removes only drain passes not yet started; a running item is not
                    // interrupted.
                    mainHandler.removeCallbacks(drainTask);
                }
            }
        }

        @Override
        public void processAllRequests() {
            // This is sort of a no-op as we will process requests on one thread
            // regardless
        }

        @Override
        public void addToQueue(Runnable r) {
            // The item is appended at the tail, so items run in the order they were added.
            synchronized (queue) {
                queue.add(r);
                logDebug("Adding item to queue");
                // A drain pass is posted on every add while enabled and the draining flag is
                // false; extra passes see requestInProgress or an empty queue and stop.
                if (enabled && !draining) {
                    mainHandler.post(drainTask);
                }
            }
        }
    }

    /**
     * Every request's success, failure and cancel paths end here, releasing the queue for its next
     * item.
     */
    private void onRequestFinished() {
        synchronized (lock) {
            requestInProgress = false;
            logDebug("Finished processing request");
        }
    }

}
