/*
 * Builds request tasks that call a RemoteService for product lists, gamer info, the gamer UUID,
 * purchases and receipts, and queues them until processing is enabled. Each create method wraps
 * the shared service, developer id and public key into a request object. That object's execute
 * makes one service call, passing a callback that forwards the reply to the caller's listener.
 * Purchase and receipt replies arrive as JSON strings and are decrypted with the public key before
 * any result is posted. OuyaRequestQueueProcessor either runs a task at once or keeps it in a list
 * until processRequests(true) drains it.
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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.internal.GamerInfoCallback;
import tv.zalvetra.console.internal.ProductListCallback;
import tv.zalvetra.console.internal.RemoteService;
import tv.zalvetra.console.internal.StringCallback;

final class OuyaRequestFactory extends RequestFactory {
    /**
     * Passed as the first argument of every service call made by the request classes below.
     */
    private final String developerId;
    private final RemoteService service;
    /**
     * Used twice: to encrypt a purchasable before it is sent, and to decrypt purchase and receipt
     * replies.
     */
    private final PublicKey publicKey;

    public OuyaRequestFactory(final OuyaFacade facade, final RemoteService service,
            final String developerId, final PublicKey publicKey) {
        super(facade);
        this.service = service;
        this.developerId = developerId;
        this.publicKey = publicKey;
    }

    /**
     * No setup is needed here, because every request reaches the service directly through the
     * injected RemoteService.
     */
    @Override
    void initialize(final Context context, final Bundle extras) {
        /* empty */
    }

    ProductListRequestBase createProductListRequest(final Activity activity,
                                                    final List<Purchasable> product_list,
                                                    final OuyaResponseListener<List<Product>> listener) {
        return new ProductListRequest(service, developerId, activity, product_list, listener);
    }

    GamerInfoRequestBase createGamerInfoRequest(final Activity activity,
                                                final OuyaResponseListener<GamerInfo> listener) {
        return new GamerInfoRequest(activity, listener);
    }

    @Override
    Runnable createUuidRequest(final Activity activity, final OuyaResponseListener<String> listener) {
        return new UuidRequest(activity, listener);
    }

    @Override
    Runnable createPurchaseRequest(final Activity activity,
                                   final Purchasable purchasable,
                                   final OuyaResponseListener<PurchaseResult> listener) {
        return new PurchaseRequest(activity, purchasable, listener);
    }

    @Override
    Runnable createReceiptsRequest(final Activity activity,
                                   final OuyaResponseListener<Collection<Receipt>> listener) {
        return new ReceiptsRequest(activity, listener);
    }

    /**
     * Returning false means this factory never claims an activity result; its replies come back
     * through service callbacks instead.
     */
    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    RequestQueueProcessor createRequestQueueProcessor() {
        return new OuyaRequestQueueProcessor(this);
    }

    /**
     * Holds a task list guarded by its own monitor, and a flag that decides whether new tasks run
     * now or wait.
     */
    public static class OuyaRequestQueueProcessor extends RequestQueueProcessor {
        private boolean processing;
        private final List<Runnable> queue;

        public OuyaRequestQueueProcessor(final RequestFactory requestFactory) {
            super(requestFactory);
            // Starting as true means tasks added before any processRequests call run at once on
            // the caller's thread rather than being held.
            processing = true;
            queue = new LinkedList<Runnable>();
        }

        @Override
        public boolean isProcessingRequests() {
            return processing;
        }

        @Override
        public void processRequests(boolean process_requests) {
            // Setting the flag and draining under the same lock as addToQueue means a concurrent
            // add either runs directly or is already in the list before the drain.
            synchronized(queue) {
                processing = process_requests;

                if (processing) {
                    processAllRequests();
                }
            }
        }

        @Override
        public void processAllRequests() {
            synchronized(queue) {
                final Iterator<Runnable> itr = queue.iterator();
                while (itr.hasNext()) {
                    final Runnable request = itr.next();
                    // Each task is removed before it runs, so none runs twice. If one throws, the
                    // exception leaves the loop and the tasks after it stay queued.
                    itr.remove();
                    request.run();
                }
            }
        }

        @Override
        public void addToQueue(Runnable request_task) {
            synchronized(queue) {
                // While processing, the task runs synchronously on the calling thread and the lock
                // is held. Otherwise it waits and later runs in the order it was added.
                if (processing) {
                    request_task.run();
                } else {
                    queue.add(request_task);
                }
            }
        }
    }

    /**
     * Both entry points build the same GamerInfoRequest, so a queued task and a direct request
     * behave alike.
     */
    @Override
    Runnable createGamerInfoTask(Activity activity,
                                 OuyaResponseListener<GamerInfo> listener) {
        return createGamerInfoRequest(activity, listener);
    }

    @Override
    Runnable createProductListTask(Activity activity,
                                   List<Purchasable> purchasables,
                                   OuyaResponseListener<List<Product>> listener) {
        return createProductListRequest(activity, purchasables, listener);
    }

    /**
     * Declared static, so it takes the service and developer id through its constructor instead of
     * reading them from the outer factory.
     */
    private static class ProductListRequest extends ProductListRequestBase {
        private final String developerId;
        private final RemoteService service;

        public ProductListRequest(final RemoteService service,
                                  final String developerId,
                                  final Activity activity,
                                  final List<Purchasable> products,
                                  final OuyaResponseListener<List<Product>> listener) {
            super(activity, products, listener);
            this.service = service;
            this.developerId = developerId;
        }

        @Override
        void execute() throws RemoteException {
            // The reply reaches the listener through ProductListCallback. Unlike purchases and
            // receipts, no decryption happens in this class.
            final ProductListCallback callback =
                    new ProductListCallback(listener);
            service.requestProducts(developerId, 6, this.purchasables, callback);
        }
    }

    /**
     * An inner class, so execute reads service and developerId from the enclosing factory.
     */
    private class GamerInfoRequest extends GamerInfoRequestBase {

        public GamerInfoRequest(final Activity activity,
                                final OuyaResponseListener<GamerInfo> listener) {
            super(activity, listener);
        }

        @Override
        void execute() throws RemoteException {
            final GamerInfoCallback callback =
                    new GamerInfoCallback(listener);
            service.requestGamerInfo(developerId, callback);
        }
    }

    private class UuidRequest extends UuidRequestBase {

        UuidRequest(final Activity activity, final OuyaResponseListener<String> listener) {
            super(activity, listener);
        }

        @Override
        void execute() throws RemoteException {
            final StringCallback callback =
                    new StringCallback(listener);
            service.requestGamerUuid(developerId, callback);
        }
    }

    private class PurchaseRequest extends PurchaseRequestBase {

        /**
         * Captured at construction so the decrypted reply can be checked against the order this
         * request was made for.
         */
        private String orderId;

        PurchaseRequest(final Activity activity,
                        final Purchasable purchasable,
                        final OuyaResponseListener<PurchaseResult> listener) {
            super(activity, purchasable, listener);

            orderId = purchasable.getOrderId();
        }

        @Override
        void execute() throws RemoteException {
            // Adapts the service's string reply into a PurchaseResult for the caller's listener.
            // Both local failures and service failures funnel into the same postFailure.
            final OuyaResponseListener<String> responseListener = new OuyaResponseListener<String>() {
                public void onSuccess(final String purchaserId) {
                    JSONObject response;
                    PurchaseResult purchaseResult = null;
                    try {
                        final OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                        response = new JSONObject(purchaserId);
                        final String purchase = helper.decryptPurchaseResponse(response, publicKey);

                        // Example: with orderId "A", a decrypted value of "A" posts a
                        // PurchaseResult with code 0 and the purchasable's product id. Any other
                        // value fails with 3004 and nothing is posted as success.
                        if (purchase.equals(orderId)) {
                            purchaseResult = new PurchaseResult(0, purchase, purchasable.getProductId());
                        } else {
                            onFailure(3004, "Purchased product is not the same as purchase request product", Bundle.EMPTY);
                            return;
                        }
                    } catch (ParseException e) {
                        // Every parse, JSON, I/O or security error maps to code 3004 with the
                        // exception message. The return keeps postSuccess from being reached with
                        // a null result.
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
                    }
                    // Reached only when decryption succeeded and the ids matched.
                    postSuccess(purchaseResult);
                }

                @Override
                public void onFailure(final int errorCode,
                        final String errorMessage,
                        final Bundle optionalData) {
                    postFailure(errorCode,
                            errorMessage,
                            optionalData);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }
            };
            try {
                // The purchasable is encrypted before it is handed to the service. Security and
                // encoding errors are rethrown unchecked because execute may only declare
                // RemoteException.
                purchasable.encrypt(publicKey);
                service.requestPurchase(developerId, purchasable, new StringCallback(responseListener));
            } catch (GeneralSecurityException e) {
                throw new RuntimeException(e);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private class ReceiptsRequest extends ReceiptsRequestBase {

        ReceiptsRequest(final Activity activity,
                        final OuyaResponseListener<Collection<Receipt>> listener) {
            super(activity, listener);
        }

        @Override
        void execute() throws RemoteException {
            // Decrypts the JSON reply into receipts, orders them by date and posts the list. Any
            // decode error becomes a failure instead.
            final OuyaResponseListener<String> responseListener = new OuyaResponseListener<String>() {
                public void onSuccess(final String receipts) {
                    // Stays null unless decryption succeeds. Every catch returns, so the sort
                    // never sees null from this path.
                    List<Receipt> receiptsList = null;
                    JSONObject response;
                    try {
                        final OuyaEncryptionHelper helper = new OuyaEncryptionHelper();
                        response = new JSONObject(receipts);
                        receiptsList = helper.decryptReceiptResponse(response, publicKey);
                    } catch (ParseException e) {
                        // This path passes null optional data, whereas the purchase path passes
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
                    }

                    // newest purchases first
                    Collections.sort(receiptsList, new Comparator<Receipt>() {
                       // Comparing r2 to r1 reverses the natural date order. If r1 is older than
                       // r2, the result is positive, so r1 is placed after r2.
                       public int compareByPurchaseDate(Receipt r1, Receipt r2) {
                           return r2.getPurchaseDate().compareTo(r1.getPurchaseDate());
                       }
                       @Override
                       public int compare(Receipt r1, Receipt r2) {
                           return compareByPurchaseDate(r1, r2);
                       }
                    });
                    // Posts the sorted list; its order comes only from the comparator above.
                    postSuccess(receiptsList);
                }

                @Override
                public void onFailure(final int errorCode,
                        final String errorMessage,
                        final Bundle optionalData) {
                    postFailure(errorCode,
                            errorMessage,
                            optionalData);
                }

                @Override
                public void onCancel() {
                    postCancel();
                }
            };
            // The receipt reply string is delivered through StringCallback to the listener defined
            // above.
            service.requestReceipts(developerId, new StringCallback(responseListener));
        }
    }
}
