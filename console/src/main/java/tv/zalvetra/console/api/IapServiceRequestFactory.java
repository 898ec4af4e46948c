/*
 * Carries out store requests over a bound IIapServiceDefinition remote service named by package
 * and class, encrypting purchases and checking decrypted replies with the given public key. init
 * stores the context and starts binding. Requests created here are dispatched through
 * IapRequestProcessor, which binds on demand and, while iapService is still unset, stops
 * processing and re-queues the request. onServiceConnected resumes processing,
 * onServiceDisconnected stops it and drops the service, and lock guards the service reference and
 * bound flag. Each execute passes appId and a response handler to the matching service call;
 * purchase and receipt replies that cannot be decrypted or checked fail with code 3004.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.internal.GamerInfoResponseHandler;
import tv.zalvetra.console.internal.IIapServiceDefinition;
import tv.zalvetra.console.internal.ProductListResponseHandler;
import tv.zalvetra.console.internal.StringResponseHandler;

final class IapServiceRequestFactory
extends RequestFactory {

    /**
     * Guards iapService and bound across bindIapService and the two connection callbacks.
     */
    private final Object lock;
    private final String appId;
    private final PublicKey publicKey;
    private final IapRequestProcessor requestProcessor;
    /**
     * Null until onServiceConnected sets it and again after onServiceDisconnected; processing is
     * switched on only in the connect callback.
     */
    private IIapServiceDefinition iapService;
    /**
     * Set by init and used by IapRequestProcessor to bind, so init must run before any request is
     * processed.
     */
    private Context context;
    /**
     * True once bindService accepted a bind that has not connected yet; cleared on connect and on
     * disconnect.
     */
    private boolean bound;
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (lock) {
                // bound can be reset because a non-null iapService now keeps bindIapService from
                // binding again.
                iapService = IIapServiceDefinition.IIapServiceDefinitionStub.asInterface(service);
                bound = false;
                requestProcessor.processRequests(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (lock) {
                // Processing stops before the reference is dropped, and clearing bound lets the
                // next bindIapService call bind anew.
                requestProcessor.processRequests(false);
                iapService = null;
                bound = false;
            }
        }
    };

    public IapServiceRequestFactory(OuyaFacade facade, String appId, PublicKey publicKey) {
        super(facade);
        lock = new Object();
        requestProcessor = new IapRequestProcessor();
        bound = false;
        this.appId = appId;
        this.publicKey = publicKey;
    }

    private boolean bindIapService(Context context) {
        synchronized (lock) {
            // Binds only when neither connected nor already binding, so repeated calls do not
            // stack bind requests; bound keeps the boolean that bindService returns.
            if (null == iapService && false == bound) {
                final Intent bindIntent = new Intent();
                bindIntent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.iap.IapService");
                bound = context.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // True means a live service or a bind in progress: right after a successful first
        // bindService call, iapService is null but bound is true.
        return (null != iapService) || bound;
    }

    @Override
    void init(Context context, Bundle initData, IInitListener listener) {
        this.context = context;
        // Binding is attempted even with a null listener; the queue is cleared and success
        // reported only when a listener is given and binding works, otherwise that listener gets
        // error 3003.
        boolean bindOk = bindIapService(context);
        if (null != listener) {
            if (bindOk) {
                requestProcessor.clearQueue();
                listener.onSuccess();
            } else {
                listener.onError(3003, "OUYA Framework is not available.");
            }
        }
    }

    @Override
    RequestFactory.ProductListRequest requestProducts(
            Activity activity,
            String[] productIds,
            OuyaResponseListener<List<Product>> listener) {
        return new ProductListRequest(
                appId,
                activity,
                productIds,
                listener);
    }

    @Override
    RequestFactory.GamerInfoRequest requestGamerInfo(
            Activity activity,
            OuyaResponseListener<GamerInfo> listener) {
        return new GamerInfoRequest(activity, listener);
    }

    @Override
    Runnable requestGamerUuid(
            Activity activity,
            OuyaResponseListener<String> listener) {
        return new GamerUuidRequest(activity, listener);
    }

    @Override
    Runnable purchase(
            Activity activity,
            Purchasable identifier,
            OuyaResponseListener<PurchaseResult> listener) {
        return new PurchaseRequest(activity, identifier, listener);
    }

    @Override
    Runnable requestReceipts(
            Activity activity,
            OuyaResponseListener<Collection<Receipt>> listener) {
        return new ReceiptsRequest(activity, listener);
    }

    /**
     * Test mode is set by a request dispatched like any other, which calls the service's
     * initialize method.
     */
    @Override
    Runnable createTestModeRequest() {
        return new SetTestModeRequest();
    }

    /**
     * Always false: this factory consumes no activity result.
     */
    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    RequestQueueProcessor getQueueProcessor() {
        return requestProcessor;
    }

    private class ProductListRequest
    extends RequestFactory.ProductListRequest {

        private final String appId;

        public ProductListRequest(
                String appId,
                Activity activity,
                String[] productIds,
                OuyaResponseListener<List<Product>> listener) {
            super(activity, productIds, listener, null);
            this.appId = appId;
        }

        @Override
        void execute() throws RemoteException {
            final ProductListResponseHandler handler =
                    new ProductListResponseHandler(listener);
            // Passes appId, the fixed value 6 and the requested ids; ProductListResponseHandler
            // reports the reply to the caller's listener.
            iapService.requestItemsByFlags(
                    appId,
                    6,
                    productIds,
                    handler);
        }

    }

    private class IapRequestProcessor
    extends MultiRequestProcessor {
        IapRequestProcessor() {
            super(IapServiceRequestFactory.this);
        }

        @Override
        protected void processRequest(Runnable request) {
            // Binds on demand; a false result means neither a live service nor a pending bind, so
            // the request is not queued and an unchecked exception is thrown.
            if (false == bindIapService(context)) {
                throw new RuntimeException("Unable to process requests.");
            }
            // Bound but not yet connected: processing is held and the request is queued, to run
            // after onServiceConnected resumes processing.
            if (null == iapService) {
                processRequests(false);
                addToQueue(request);
            } else {
                super.processRequest(request);
            }
        }
    }

    private class GamerUuidRequest
    extends RequestFactory.GamerUuidRequest {

        GamerUuidRequest(Activity activity, OuyaResponseListener<String> listener) {
            super(activity, listener, null);
        }

        @Override
        void execute() throws RemoteException {
            final StringResponseHandler handler =
                    new StringResponseHandler(listener);
            // Uses the outer factory's appId; StringResponseHandler delivers the reply string to
            // the caller's listener.
            iapService.requestGamerUuid(appId, handler);
        }

    }

    private class PurchaseRequest
    extends RequestFactory.PurchaseRequest {

        /**
         * Plain order id captured at construction; the decrypted purchase reply must equal it
         * exactly.
         */
        private String orderId;

        PurchaseRequest(
                Activity activity,
                Purchasable purchasable,
                OuyaResponseListener<PurchaseResult> listener) {
            super(activity, purchasable, listener, null);
            // The order id is read before execute encrypts the purchasable. The reply is
            // compared against this value.
            orderId = purchasable.getOrderId();
        }

        @Override
        void execute() throws RemoteException {
            final OuyaResponseListener<String> responseListener = new OuyaResponseListener<String>() {
                @Override
                public void onSuccess(String result) {
                    handleResponse(result);
                }

                public void handleResponse(String result) {
                    // The reply JSON is decrypted with the public key into a string that must
                    // equal orderId; for example, a request with order id A whose reply decrypts
                    // to B fails with 3004 and yields no PurchaseResult.
                    PurchaseResult purchaseResult = null;
                    try {
                        OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                        JSONObject response = new JSONObject(result);
                        result = helper.decryptPurchaseResponse(response, publicKey);
                        if (false == result.equals(orderId)) {
                            onFailure(
                                3004,
                                "Purchased product is not the same as purchase request product",
                                Bundle.EMPTY);
                            return;
                        }
                        // Success carries code 0, the order id from the reply and the
                        // purchasable's product id.
                        purchaseResult = new PurchaseResult(0, result, purchasable.getProductId());
                    } catch (ParseException e) {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    } catch (JSONException e) {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    } catch (IOException e) {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    } catch (GeneralSecurityException e) {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    } catch (RuntimeException e) {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    }
                    // Reached only when decryption succeeded and the ids matched; every other path
                    // has already returned.
                    postSuccess(purchaseResult);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }

                @Override
                public void onFailure(int errorCode, String message, Bundle errorBundle) {
                    // Failures found while handling the reply end up here and are passed on
                    // through postFailure.
                    postFailure(errorCode, message, errorBundle);
                }
            };

            try {
                // Encryption happens just before the call, so the service receives the encrypted
                // purchasable along with appId.
                purchasable.encrypt(publicKey);
                StringResponseHandler handler =
                        new StringResponseHandler(responseListener);
                iapService.purchase(appId, purchasable, handler);
            } catch (GeneralSecurityException e) {
                // Checked crypto and encoding errors are rethrown unchecked, so they leave
                // execute instead of reaching the listener.
                throw new RuntimeException(e);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }

    }

    private class ReceiptsRequest
    extends RequestFactory.ReceiptsRequest {

        ReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
            super(activity, listener, null);
        }

        @Override
        void execute() throws RemoteException {
            final OuyaResponseListener<String> responseListener = new OuyaResponseListener<String>() {
                @Override
                public void onSuccess(String result) {
                    handleResponse(result);
                }

                public void handleResponse(String result) {
                    // Stays null only on the failure paths, and each of those returns before the
                    // sort.
                    List<Receipt> receipts = null;
                    try {
                        OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                        JSONObject response = new JSONObject(result);
                        receipts = helper.decryptReceiptResponse(response, publicKey);
                    } catch (ParseException e) {
                        // Failures here pass a null bundle, while the purchase path passes
                        // Bundle.EMPTY.
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (JSONException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (GeneralSecurityException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (IOException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    } catch (RuntimeException e) {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    }

                    // Runs after the try block, so an exception thrown while sorting is not mapped
                    // to error 3004.
                    Collections.sort(
                            receipts,
                            new Comparator<Receipt>() {
                        private int compareByDate(Receipt receipt1, Receipt receipt2) {
                            // Arguments are swapped so the newest receipt comes first: one bought
                            // later compares as smaller and sorts earlier, and since
                            // Collections.sort is stable, equal dates keep their decrypted order.
                            return receipt2.getPurchaseDate().compareTo(receipt1.getPurchaseDate());
                        }

                        @Override
                        public int compare(Receipt receipt1, Receipt receipt2) {
                            return compareByDate(receipt1, receipt2);
                        }
                    });

                    postSuccess(receipts);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }

                @Override
                public void onFailure(int errorCode, String message, Bundle errorBundle) {
                    postFailure(errorCode, message, errorBundle);
                }
            };

            final StringResponseHandler handler =
                    new StringResponseHandler(responseListener);
            // Receipts are queried by appId; handleResponse above decrypts and sorts the reply
            // before postSuccess.
            iapService.queryPurchases(appId, handler);
        }

    }

    private class GamerInfoRequest
    extends RequestFactory.GamerInfoRequest {

        public GamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener) {
            super(activity, listener, null);
        }

        @Override
        void execute() throws RemoteException {
            final GamerInfoResponseHandler handler =
                    new GamerInfoResponseHandler(listener);
            // GamerInfoResponseHandler turns the service reply into callbacks on the caller's
            // listener.
            iapService.requestGamerInfo(appId, handler);
        }

    }

    /**
     * Its listener discards the result and any failure, so running this request has no effect
     * beyond the iapService.initialize call.
     */
    private class SetTestModeRequest
    extends RequestRunnable<String> {

        public SetTestModeRequest() {
            super(
                    new OuyaResponseListener<String>() {

                        @Override
                        public void onSuccess(String result) {
                            handleResponse(result);
                        }

                        public void handleResponse(String result) {
                        }

                        @Override
                        public void onCancel() {
                        }

                        @Override
                        public void onFailure(int errorCode, String errorMessage,
                                Bundle optionalData) {
                        }

                    },
                    "setting test mode");
        }

        @Override
        void execute() throws RemoteException {
            iapService.initialize();
        }

    }

}
