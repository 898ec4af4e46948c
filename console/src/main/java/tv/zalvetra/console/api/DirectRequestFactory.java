/*
 * Serves each store request by wrapping it in a Runnable that passes the same activity, arguments
 * and listener to the matching facade method, with no service binding. init reports success at
 * once and no activity result is ever claimed. Requests given to the queue processor wait in a
 * list until processAllRequests posts all of them to a Handler, so they run later on that
 * Handler's thread in the order they were added. The processor reports that it is never processing
 * and ignores processRequests, so nothing runs until processAllRequests is called.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

class DirectRequestFactory
extends RequestFactory {

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates this factory, and that thread must have one; every released request is posted
     * here.
     */
    private Handler handler;
    /**
     * Single processor for this factory, returned by getQueueProcessor; it holds requests until
     * processAllRequests releases them.
     */
    private RequestQueueProcessor queueProcessor;

    DirectRequestFactory(OuyaFacade facade) {
        super(facade);
        handler = new Handler();
        queueProcessor = new DeferredRequestQueueProcessor(this);
    }

    @Override
    void init(Context context, Bundle initData, IInitListener listener) {
        if (null != listener) {
            listener.onSuccess();
        }
    }

    @Override
    Runnable requestProducts(
            Activity activity,
            String[] productIds,
            OuyaResponseListener<List<Product>> listener) {
        return new ProductListRunnable(activity, productIds, listener);
    }

    @Override
    Runnable requestGamerInfo(
            Activity activity,
            OuyaResponseListener<GamerInfo> listener) {
        return new GamerInfoRunnable(activity, listener);
    }

    @Override
    Runnable requestGamerUuid(
            Activity activity,
            OuyaResponseListener<String> listener) {
        return new GamerUuidRunnable(activity, listener);
    }

    @Override
    Runnable requestReceipts(
            Activity activity,
            OuyaResponseListener<Collection<Receipt>> listener) {
        return new ReceiptsRunnable(activity, listener);
    }

    @Override
    Runnable purchase(
            Activity activity,
            Purchasable purchasable,
            OuyaResponseListener<PurchaseResult> listener) {
        return new PurchaseRunnable(activity, purchasable, listener);
    }

    /**
     * Returns false for every request code, so this factory consumes no activity result.
     */
    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    RequestQueueProcessor getQueueProcessor() {
        return queueProcessor;
    }

    /**
     * Holds its arguments until run, then makes one facade product-list call with them; the
     * Runnables below follow the same pattern for their own facade calls.
     */
    private class ProductListRunnable implements Runnable {

        private Activity activity;
        private String[] productIds;
        OuyaResponseListener<List<Product>> listener;

        public ProductListRunnable(
                Activity activity,
                String[] productIds,
                OuyaResponseListener<List<Product>> listener) {
            this.activity = activity;
            this.productIds = productIds;
            this.listener = listener;
        }

        @Override
        public void run() {
            facade.requestProductList(
                    activity,
                    productIds,
                    listener);
        }
    }

    private class GamerInfoRunnable
    implements Runnable {

        private Activity activity;
        private OuyaResponseListener<GamerInfo> listener;

        GamerInfoRunnable(Activity activity, OuyaResponseListener<GamerInfo> listener) {
            this.listener = listener;
            this.activity = activity;
        }

        @Override
        public void run() {
            facade.requestGamerInfo(activity, listener);
        }

    }

    private class GamerUuidRunnable
    implements Runnable {

        private Activity activity;
        private OuyaResponseListener<String> listener;

        GamerUuidRunnable(Activity activity, OuyaResponseListener<String> listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void run() {
            facade.requestGamerUuid(activity, listener);
        }

    }

    private class PurchaseRunnable
    implements Runnable {

        private Activity activity;
        private Purchasable purchasable;
        private OuyaResponseListener<PurchaseResult> listener;

        PurchaseRunnable(
                Activity activity,
                Purchasable purchasable,
                OuyaResponseListener<PurchaseResult> listener) {
            this.activity = activity;
            this.purchasable = purchasable;
            this.listener = listener;
        }

        @Override
        public void run() {
            facade.requestPurchase(
                    activity,
                    purchasable,
                    listener);
        }

    }

    private class ReceiptsRunnable
    implements Runnable {

        private Activity activity;
        private OuyaResponseListener<Collection<Receipt>> listener;

        ReceiptsRunnable(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
            this.activity = activity;
            this.listener = listener;
        }

        @Override
        public void run() {
            facade.requestReceipts(activity, listener);
        }

    }

    private class DeferredRequestQueueProcessor
    extends RequestQueueProcessor {

        /**
         * Requests wait here in the order addToQueue received them, until processAllRequests or
         * clearQueue empties the list.
         */
        List<Runnable> pending;

        public DeferredRequestQueueProcessor(RequestFactory factory) {
            super(factory);
            pending = new LinkedList<Runnable>();
        }

        /**
         * Always false, and processRequests below does nothing, so queued requests never start by
         * themselves; only processAllRequests releases them.
         */
        @Override
        public boolean isProcessingRequests() {
            return false;
        }

        @Override
        public void processRequests(boolean processRequests) {
        }

        @Override
        public void processAllRequests() {
            // Each request is only posted, not run, so none of them executes inside this loop and
            // the list is not changed by them while it is iterated.
            for (Runnable runnable : pending) {
                processRequest(runnable);
            }
            // Cleared once after the loop: for example, three pending requests are posted in order
            // and then the list drops to empty.
            pending.clear();
        }

        @Override
        public void clearQueue() {
            // Drops only requests not yet posted; any already handed to the handler still run.
            pending.clear();
        }

        @Override
        public void addToQueue(Runnable request) {
            pending.add(request);
        }

        @Override
        protected void processRequest(Runnable request) {
            // Defers the request to the handler's thread instead of running it on the caller's
            // thread.
            handler.post(request);
        }

    }

}
