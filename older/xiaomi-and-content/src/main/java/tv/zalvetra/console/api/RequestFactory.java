/*
 * Defines an abstract factory that turns store operations (product list, purchase, receipts, gamer
 * UUID, gamer info) into Runnable tasks tied to an Activity and a typed result listener, plus
 * hooks for restoring saved state and routing activity results. The nested request base classes
 * carry the activity, the listener and a readable description up to RequestRunnable, and keep the
 * inputs (purchasables, purchasable) that concrete subclasses read. A nested queue processor,
 * bound to its factory, owns a main-looper Handler and declares how queued Runnables are added,
 * switched on or off, and drained.
 */
package tv.zalvetra.console.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.util.Collection;
import java.util.List;

abstract class RequestFactory {
	/**
	 * Set once at construction and reachable by every subclass.
	 */
	protected final OuyaFacade facade;

	RequestFactory( OuyaFacade facade) {
		this.facade = facade;
	}

	/**
	 * Each create method returns a Runnable instead of a result, so the outcome reaches the caller
	 * only through the listener whose type matches the request.
	 */
	abstract Runnable createProductListRequest(final Activity activity, final List<Purchasable> purchasables, final OuyaResponseListener<List<Product>> productListListener);
	abstract Runnable createPurchaseRequest(final Activity activity, final Purchasable purchasable, final OuyaResponseListener<PurchaseResult> purchaseListener);
	abstract Runnable createReceiptsRequest(final Activity activity, final OuyaResponseListener<Collection<Receipt>> receiptsListener);
	abstract Runnable createGamerUuidRequest(final Activity activity, final OuyaResponseListener<String> gamerUUIDListener);
	abstract Runnable createGamerInfoRequest(final Activity activity, final OuyaResponseListener<GamerInfo> gamerInfoListener);

	/**
	 * On Android, savedInstanceState is null when the activity starts fresh, so implementations
	 * receive null in that case.
	 */
	abstract void restoreState(Context context, Bundle savedInstanceState);

	abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	abstract RequestQueueProcessor getQueueProcessor();

	abstract static class ActivityRequest<T> extends RequestRunnable<T> {
		/**
		 * Not final, unlike the other fields, so subclasses can replace or clear the activity
		 * reference.
		 */
		protected Activity activity;

		public ActivityRequest(Activity activity, OuyaResponseListener<T> listener, String description) {
			super(listener, description);
			this.activity = activity;
		}
	}

	abstract static class GamerInfoRequest extends ActivityRequest<GamerInfo> {

		public GamerInfoRequest(final Activity activity, OuyaResponseListener<GamerInfo> listener) {
			super(activity, listener, "fetching gamer info");
		}
	}

	abstract static class GamerUuidRequest extends ActivityRequest<String> {

		public GamerUuidRequest(Activity activity, OuyaResponseListener<String> listener) {
			super(activity, listener, "fetching gamer UUID");
		}

		@Override
		void performRequest() throws RemoteException {
		}
	}

	abstract static class ProductListRequest extends ActivityRequest<List<Product>> {
		/**
		 * Keeps the caller's list reference as passed, so later changes to that list are visible
		 * to the request.
		 */
		protected final List<Purchasable> purchasables;

		public ProductListRequest(final Activity activity, final List<Purchasable> purchasable, final OuyaResponseListener<List<Product>> listener) {
			super(activity, listener, "fetching product list");
			this.purchasables = purchasable;
		}
	}

	abstract static class ReceiptsRequest extends ActivityRequest<Collection<Receipt>> {

		ReceiptsRequest(final Activity activity, final OuyaResponseListener<Collection<Receipt>> listener) {
			super(activity, listener, "fetching receipts");
		}
	}

	abstract static class PurchaseRequest extends ActivityRequest<PurchaseResult> {
		protected final Purchasable purchasable;

		public PurchaseRequest(final Activity activity, final Purchasable purchasable, final OuyaResponseListener<PurchaseResult> listener) {
			super(activity, listener, "purchasing");
			this.purchasable = purchasable;
		}
	}

	public abstract static class RequestQueueProcessor {
		protected final RequestFactory factory;
		/**
		 * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
		 * thread created the processor.
		 */
		protected final Handler handler;

		public RequestQueueProcessor(RequestFactory factory) {
			this.factory = factory;
			handler = new Handler(Looper.getMainLooper());
		}

		public abstract boolean isProcessingRequests();

		/**
		 * Takes the new state as an argument rather than toggling it; isProcessingRequests reads
		 * that state back.
		 */
		public abstract void processRequests(boolean processingRequests);

		/**
		 * Process all requests in the queue.
		 */
		public abstract void processAllRequests();

		/**
		 * Add request to queue.
		 *
		 * @param runnable  The task to perform.
		 */
		public abstract void addToQueue(Runnable runnable);
	}
};
