/*
 * Defines the abstract base from which a concrete subclass builds a Runnable for each store call:
 * product lookup, purchase, receipts, gamer UUID and gamer info. It also declares hooks for init
 * and activity results, and the queue processor that runs those Runnables. The OuyaFacade is
 * handed in at construction and kept for subclasses. The nested request classes bind an Activity,
 * a typed listener and a fixed error label for their RequestRunnable base. buildTruncatedString is
 * a shared helper that fits a cleaned string, behind a prefix, into a maximum length.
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
import java.util.zip.CRC32;

abstract class RequestFactory {
	/**
	 * Set once in the constructor; subclasses reach the facade only through this field.
	 */
	protected final OuyaFacade facade;

	RequestFactory(final OuyaFacade facade) {
		super();
		this.facade = facade;
	}

	abstract Runnable requestProducts(final Activity activity, final String[] identifiers, OuyaResponseListener<List<Product>> listener);
	abstract Runnable purchase(final Activity activity, final Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener);
	abstract Runnable requestReceipts(final Activity activity, OuyaResponseListener<Collection<Receipt>> listener);
	abstract Runnable requestGamerUuid(final Activity activity, OuyaResponseListener<String> listener);
	abstract Runnable requestGamerInfo(final Activity activity, OuyaResponseListener<GamerInfo> listener);

	/**
	 * Default for factories without a test mode; calling it throws unless a subclass overrides it.
	 */
	Runnable createTestModeRequest() {
		throw new RuntimeException("Test mode is not supported on this platform");
	}

	/**
	 * Init reports its outcome through initListener's onSuccess or onError rather than through a
	 * return value.
	 */
	abstract void init(final Context applicationContext, final Bundle developerInfo, IInitListener initListener);
	abstract boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data);
	abstract RequestQueueProcessor getQueueProcessor();

	public interface IInitListener {
		void onSuccess();
		void onError(final int error, final String message);
	}

	public static abstract class RequestQueueProcessor {
		protected final RequestFactory factory;
		protected final Handler handler;
		public RequestQueueProcessor(final RequestFactory factory) {
			super();
			this.factory = factory;
			// The handler is bound to the main looper, so whatever is posted through it runs on
			// the UI thread, whichever thread built the processor.
			handler = new Handler(Looper.getMainLooper());
		}

		public abstract void addToQueue(final Runnable runnable);
		protected abstract void processRequest(final Runnable runnable);
		public abstract void clearQueue();
		public abstract void processRequests(boolean use_handler);
		public abstract void processAllRequests();
		public abstract boolean isProcessingRequests();
	}

	abstract static class ActivityRequest<T> extends RequestRunnable<T> {
		protected Activity activity;

		/**
		 * The error string passes unchanged to RequestRunnable; each subclass below fixes it to a
		 * label for its request kind, such as "purchasing".
		 */
		public ActivityRequest(
				Activity activity,
				OuyaResponseListener<T> listener,
				final String errorString,
				final IRequestFinishedListener requestFinishedListener) {
			super(listener, errorString, requestFinishedListener);
			this.activity = activity;
		}
	}

	abstract static class ProductListRequest extends ActivityRequest<List<Product>> {
		protected final String[] productIds;

		public ProductListRequest(
				Activity activity,
				final String[] productIds,
				OuyaResponseListener<List<Product>> listener,
				final IRequestFinishedListener requestFinishedListener) {
			super(activity, listener, "fetching product list", requestFinishedListener);
			this.productIds = productIds;
		}
	}

	abstract static class ReceiptsRequest extends ActivityRequest<Collection<Receipt>> {
		ReceiptsRequest(
				Activity activity,
				OuyaResponseListener<Collection<Receipt>> listener,
				final IRequestFinishedListener requestFinishedListener) {
			super(activity, listener, "fetching receipts", requestFinishedListener);
		}
	}

	abstract static class PurchaseRequest extends ActivityRequest<PurchaseResult> {
		protected final Purchasable purchasable;

		public PurchaseRequest(
				Activity activity,
				Purchasable purchasable,
				OuyaResponseListener<PurchaseResult> listener,
				final IRequestFinishedListener requestFinishedListener) {
			super(activity, listener, "purchasing", requestFinishedListener);
			this.purchasable = purchasable;
		}
	}

	abstract static class GamerUuidRequest extends ActivityRequest<String> {
		public GamerUuidRequest(
				Activity activity,
				OuyaResponseListener<String> listener,
				final IRequestFinishedListener requestFinishedListener) {
			super(activity, listener, "fetching gamer UUID", requestFinishedListener);
		}

		@Override void execute() throws RemoteException {
		}
	}

	abstract static class GamerInfoRequest extends ActivityRequest<GamerInfo> {
		public GamerInfoRequest(
				Activity activity,
				OuyaResponseListener<GamerInfo> listener,
				final IRequestFinishedListener requestFinishedListener) {
			super(activity, listener, "fetching gamer info", requestFinishedListener);
		}
	}

	// Prefixes the cleaned string; if too long, keeps its start and end with a CRC32 hex checksum in between
	protected String buildTruncatedString(String stringToTruncate, String emptyString, int maxLen, String regExToRemove, String replaceWith) {
		// Null or empty input yields null, so the prefix is never returned on its own.
		if (stringToTruncate == null || stringToTruncate.isEmpty()) {
			return null;
		}

		// Cleaning happens first, so the length checks, the checksum and the kept pieces all use
		// the replaced string.
		stringToTruncate = stringToTruncate.replaceAll(regExToRemove, replaceWith);

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(emptyString);
		// When the prefix plus the cleaned string fit in maxLen, the string is kept whole and no
		// checksum is added.
		if (stringToTruncate.length() + emptyString.length() <= maxLen) {
			stringBuilder.append(stringToTruncate);
		} else {
			final CRC32 checksum = new CRC32();
			// getBytes uses the platform default charset, so the checksum of non-ASCII text
			// depends on that charset.
			checksum.update(stringToTruncate.getBytes());
			// toHexString drops leading zeros, so the checksum part is at most 8 characters and
			// the result can come out shorter than maxLen.
			String hexPrefix = Long.toHexString(checksum.getValue());
			// example maxLen 24, hexPrefix 8, length to fetch is 16
			int strCount = (maxLen - 8) / 2;
			int startCount = strCount;
			int endCount = strCount;
			// example maxLen 23, hexPrefix 8, length to fetch is 15
			if ((maxLen % 2) != 0) {
				endCount += 1;
			}
			String startStr = stringToTruncate.substring(0, startCount);
			// the prefix takes its room from the end part
			endCount -= emptyString.length();
			String endStr = stringToTruncate.substring(stringToTruncate.length() - endCount, stringToTruncate.length());
			stringBuilder.append(startStr);
			stringBuilder.append(hexPrefix);
			stringBuilder.append(endStr);
		}
		return stringBuilder.toString();
	}
}
