/*
 * Builds the request objects that the RequestFactory base runs, and each one turns a caller's
 * listener into a call on OuyaRemoteService keyed by developerId. Receipt and purchase requests
 * wrap the caller's listener in a String listener. That listener decrypts the service's reply with
 * publicKey, sorts or checks the result, and forwards the outcome through postSuccess, postFailure
 * or postCancel. Gamer UUID, gamer info and product requests hand the caller's listener straight
 * to a response stub. The nested queue processor either runs each added Runnable at once or holds
 * it until processRequests(true) is called.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.internal.GamerInfoCallback;
import tv.zalvetra.console.internal.OuyaRemoteService;
import tv.zalvetra.console.internal.ProductListResponseStub;
import tv.zalvetra.console.internal.StringResponseStub;

final class OuyaRequestFactory extends RequestFactory
{
    /**
     * Shared by every inner request except ProductsRequest, which is static and gets its own copy
     * through its constructor.
     */
    private final OuyaRemoteService remoteService;
    private final String developerId;
    /**
     * Used in two directions: Purchasable.encrypt receives it before a purchase is sent, and
     * OuyaEncryptionHelper receives it to decode receipt and purchase replies.
     */
    private final PublicKey publicKey;

    public OuyaRequestFactory(
            OuyaFacade ouyaFacade,
            OuyaRemoteService remoteService,
            String developerId,
            PublicKey publicKey)
    {
        super(ouyaFacade);

        this.remoteService = remoteService;
        this.developerId = developerId;
        this.publicKey = publicKey;
    }

    /**
     * Nothing is restored from the context or the cached bundle; everything this factory needs
     * arrives through the constructor.
     */
    @Override
    void onInit(Context context, Bundle cachedInstanceData)
    {
    }

    @Override
    Runnable createReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener)
    {
        return new ReceiptsRequest(activity, listener);
    }

    @Override
    Runnable createPurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener)
    {
        return new PurchaseRequest(activity, purchasable, listener);
    }

    RequestFactory.AbstractProductsRequest createProductsRequest(Activity activity, List<Purchasable> purchasables, OuyaResponseListener<List<Product>> listener)
    {
        // ProductsRequest is a static nested class, so the service and developer id are passed in
        // explicitly instead of being read from the outer instance.
        return new ProductsRequest(remoteService, developerId, activity, purchasables, listener);
    }

    RequestFactory.AbstractGamerInfoRequest createGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener)
    {
        return new GamerInfoRequest(activity, listener);
    }

    @Override
    Runnable createGamerUuidRequest(Activity activity, OuyaResponseListener<String> listener) {
        return new GamerUuidRequest(activity, listener);
    }

    /**
     * Always reports the result as not handled, because every request here completes through
     * remote-service callbacks rather than activity results.
     */
    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    @Override
    RequestQueueProcessor createRequestQueueProcessor()
    {
        return new OuyaRequestQueueProcessor(this);
    }

    /**
     * This raw-typed entry point delegates to the typed factory, so both paths produce the same
     * GamerInfoRequest.
     */
    @Override
    Runnable createGamerInfoRunnable(Activity activity, OuyaResponseListener listener)
    {
        return createGamerInfoRequest(activity, listener);
    }

    /**
     * This raw-typed entry point delegates to the typed factory, so both paths produce the same
     * ProductsRequest.
     */
    @Override
    Runnable createProductsRunnable(Activity activity, List purchasables, OuyaResponseListener listener) {
        return createProductsRequest(activity, purchasables, listener);
    }

    public static class OuyaRequestQueueProcessor extends RequestQueueProcessor
    {
        /**
         * Starts true, so a request added before any call to processRequests runs immediately on
         * the caller's thread instead of waiting.
         */
        private boolean processingRequests = true;
        private final List<Runnable> pendingRequests = new LinkedList<Runnable>();

        public OuyaRequestQueueProcessor(RequestFactory requestFactory)
        {
            super(requestFactory);
        }

        @Override
        public boolean isProcessingRequests()
        {
            return processingRequests;
        }

        @Override
        public void processRequests(boolean doProcessRequests)
        {
            // The flag change and the drain happen under the same lock that addToQueue takes, so
            // an add cannot see the new flag before queued requests have been run.
            synchronized (pendingRequests)
            {
                processingRequests = doProcessRequests;
                if (processingRequests)
                {
                    processAllRequests();
                }
            }
        }

        @Override
        public void processAllRequests()
        {
            synchronized (pendingRequests)
            {
                // Queued requests run in insertion order, on the calling thread, while the lock is
                // held.
                for (Runnable runnable : pendingRequests)
                {
                    runnable.run();
                }
            }
        }

        @Override
        public void addToQueue(Runnable runnable)
        {
            synchronized (pendingRequests)
            {
                // For example, after processRequests(false) an added request is stored in the
                // list; a later processRequests(true) runs it.
                if (processingRequests)
                {
                    runnable.run();
                }
                else
                {
                    pendingRequests.add(runnable);
                }
            }
        }
    }

    private class ReceiptsRequest extends RequestFactory.AbstractReceiptsRequest
    {
        ReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener)
        {
            super(activity, listener);
        }

        @Override
        void execute() throws RemoteException {
            // The service replies with an encrypted string, and this listener decodes that string
            // before the caller's listener sees anything.
            OuyaResponseListener<String> receiptListener = new OuyaResponseListener<String>()
            {
                @Override
                public void onSuccess(String encryptedResult)
                {
                    OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                    List<Receipt> result;
                    try
                    {
                        result = helper.decryptReceiptResponse(new JSONObject(encryptedResult), publicKey);
                    }
                    catch (ParseException e)
                    {
                        // Every decoding failure is reported as 3004 with the exception's message
                        // and a null bundle; the return keeps postSuccess from being reached.
                        onFailure(3004, e.getMessage(), null);
                        return;
                    }
                    catch (JSONException e)
                    {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    }
                    catch (GeneralSecurityException e)
                    {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    }
                    catch (IOException e)
                    {
                        onFailure(3004, e.getMessage(), null);
                        return;
                    }

                    // sort the most recent first
                    Collections.sort(result, new Comparator<Receipt>()
                    {
                        public int compare(Receipt r1, Receipt r2)
                        {
                            return r2.getPurchaseDate().compareTo(r1.getPurchaseDate());
                        }
                    });

                    postSuccess(result);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
                {
                    postFailure(errorCode, errorMessage, errorBundle);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }
            };

            // The stub routes the remote reply back into receiptListener; requestReceipts returns
            // without waiting for that reply.
            StringResponseStub responseStub = new StringResponseStub(receiptListener);
            remoteService.requestReceipts(developerId, responseStub);
        }
    }

    private class PurchaseRequest extends RequestFactory.AbstractPurchaseRequest
    {
        /**
         * Taken from the purchasable when the request is built, then compared against the order id
         * recovered from the encrypted reply.
         */
        private String orderId;

        PurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener)
        {
            super(activity, purchasable, listener);
            orderId = purchasable.getOrderId();
        }

        @Override
        void execute() throws RemoteException
        {
            OuyaResponseListener<String> purchaseListener = new OuyaResponseListener<String>()
            {
                @Override
                public void onSuccess(String encryptedResult)
                {
                    PurchaseResult result = null;

                    try
                    {
                        OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                        // decryptPurchaseResponse yields only the order id; the product id for the
                        // result comes from the original purchasable.
                        String thisOrderId = helper.decryptPurchaseResponse(new JSONObject(encryptedResult), publicKey);

                        // the purchased order must be the one that was requested
                        if (!thisOrderId.equals(orderId))
                        {
                            onFailure(3004,
                                    "Purchased product is not the same as purchase request product",
                                    Bundle.EMPTY);
                            return;
                        }

                        // A diagnostic code of 0 marks a verified purchase.
                        result = new PurchaseResult(0, thisOrderId, purchasable.getProductId());
                    }
                    catch (ParseException e)
                    {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    }
                    catch (JSONException e)
                    {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    }
                    catch (IOException e)
                    {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    }
                    catch (GeneralSecurityException e)
                    {
                        onFailure(3004, e.getMessage(), Bundle.EMPTY);
                        return;
                    }

                    postSuccess(result);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage, Bundle errorBundle)
                {
                    postFailure(errorCode, errorMessage, errorBundle);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }
            };

            try
            {
                // The purchasable is encrypted with the public key before it is sent. Encryption
                // and encoding errors are rethrown as RuntimeException to the caller of execute
                // rather than delivered to the listener.
                purchasable.encrypt(publicKey);

                StringResponseStub responseStub = new StringResponseStub(purchaseListener);
                remoteService.requestPurchase(developerId, purchasable, responseStub);
            }
            catch (GeneralSecurityException e)
            {
                throw new RuntimeException(e);
            }
            catch (UnsupportedEncodingException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    private class GamerUuidRequest extends RequestFactory.AbstractGamerUuidRequest
    {
        GamerUuidRequest(Activity activity, OuyaResponseListener<String> listener)
        {
            super(activity, listener);
        }

        @Override
        void execute() throws RemoteException
        {
            // The request's own listener is passed through unchanged, so the caller receives the
            // service's string without any decryption step.
            StringResponseStub gamerUuidCallback = new StringResponseStub(this.listener);
            remoteService.requestGamerUuid(developerId, gamerUuidCallback);
        }
    }

    private class GamerInfoRequest extends RequestFactory.AbstractGamerInfoRequest
    {
        public GamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener)
        {
            super(activity, listener);
        }

        @Override
        void execute() throws RemoteException
        {
            // GamerInfoCallback adapts the service's reply for the caller's GamerInfo listener.
            GamerInfoCallback gamerInfoCallback = new GamerInfoCallback(listener);
            remoteService.requestGamerInfo(developerId, gamerInfoCallback);
        }
    }

    private static class ProductsRequest extends RequestFactory.AbstractProductsRequest
    {
        private final OuyaRemoteService remoteService;
        private final String developerId;

        public ProductsRequest(
                OuyaRemoteService remoteService,
                String developerId,
                Activity activity,
                List<Purchasable> purchasables,
                OuyaResponseListener<List<Product>> listener)
        {
            super(activity, purchasables, listener);
            this.remoteService = remoteService;
            this.developerId = developerId;
        }

        @Override
        void execute() throws RemoteException
        {
            ProductListResponseStub responseStub = new ProductListResponseStub(listener);
            // The list of purchasables is sent as given, and the stub delivers the resulting
            // product list to the caller's listener.
            remoteService.requestProducts(developerId, 6, purchasables, responseStub);
        }
    }
}
