/*
 * Adapts the request factory to the Mi game center SDK (MiCommplatform) for offline games: init
 * reads app credentials and a product id list from a Bundle, and each public request method wraps
 * a concrete request in a LoginRunnable. LoginRunnable runs on the main-looper handler and makes
 * sure a Mi login has filled gamerJson before it posts the real request. Products and receipts
 * share one CallbackResponseListener, so only one SDK call can be waiting for a callback at a
 * time. The shared lock and finishedListener release that listener and advance the queue
 * processor. Two maps translate between caller product ids and the sanitized codes sent to the
 * SDK.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.metrics.OuyaMetrics;

/**
 * Implementation of {@link RequestFactory} for the Xiaomi Mi store.
 *
 */
class XiaomiRequestFactory extends RequestFactory {
	/**
	 * Bound to the main looper, so LoginRunnable retries and the wrapped requests all run on the
	 * UI thread.
	 */
	private final Handler handler;

	/**
	 * Shares the lock with finishedListener, so clearing the response callback and advancing the
	 * queue happen as one step.
	 */
	private final HandlerRequestQueueProcessor requestQueue;
	/**
	 * Passed to every request built here; when a request finishes it drops the active SDK callback
	 * before the queue starts the next request.
	 */
	private final RequestRunnable.IRequestFinishedListener finishedListener;
	
	private String appId;
	private String appKey;
	private final Object lock = new Object();
	/**
	 * Two-way mapping filled by loadProductIds: caller product id to SDK code here, and SDK code
	 * back to caller id below.
	 */
	private Map<String, String> ouyaIdsByProductId = new HashMap<String, String>();
	private Map<String, String> productIdsByOuyaId = new HashMap<String, String>();

	/**
	 * One instance is reused for every getProducts and getPurchases call; it forwards SDK
	 * responses to whichever ResponseCallback is installed and ignores them when none is.
	 */
	private static class CallbackResponseListener extends MiResponseListener {
		private ResponseCallback callback;
		
		void setCallback(ResponseCallback callback) {
			// Installing a callback while another is still set means two listener-based requests
			// overlap, so this throws; passing null always succeeds and is how a finished request
			// releases the slot.
			if ( null != callback && null != this.callback ) {
				throw new RuntimeException( "Request is currently in progress!" );
			}
			this.callback = callback;
		}
		
		@Override
		protected void onComplete(int code, JSONObject data) {
			if ( null != callback ) {
				callback.onComplete(code, data);
			}
		}
		
		@Override
		protected void onError(int code, JSONObject data) {
			if ( null != callback ) {
				callback.onError(code, data);
			}
		}
	}
	
	/**
	 * Filled from the Mi account when login succeeds; uuid is the account uid as a decimal string.
	 */
	String uuid, username;
	/**
	 * Null until a login succeeds; LoginRunnable and the gamer requests treat null as "not logged
	 * in".
	 */
	String gamerJson;
	
	CallbackResponseListener responseListener = new CallbackResponseListener();
	
	XiaomiRequestFactory(OuyaFacade ouyaFacade) {
		super(ouyaFacade);
		handler = new Handler(Looper.getMainLooper());

		finishedListener = new RequestRunnable.IRequestFinishedListener() {
			@Override
			public void onRequestFinished() {
				// Both steps run under the lock shared with the queue processor, so no queued
				// request can install its callback before the old one is cleared.
				synchronized (lock) {
					responseListener.setCallback(null);
					requestQueue.onRequestFinished();
				}
			}
		};
		requestQueue = new HandlerRequestQueueProcessor(this, handler, lock);
	}
	
	@Override
	void init(Context context, Bundle data,
			IInitListener initListener) {

		// The metadata Bundle must carry these keys; the values go unchanged into MiAppInfo.
		appId = data.getString("tv.zalvetra.xiaomi_app_id");
		appKey = data.getString("tv.zalvetra.xiaomi_app_key");
		
		// Product mappings are rebuilt before the SDK is initialised, so they are ready before any
		// request is created.
		loadProductIds(data);

		MiAppInfo appInfo = new MiAppInfo();
		appInfo.setAppId(appId);
		appInfo.setAppKey(appKey);
		appInfo.setAppType(MiGameType.offline);
		MiCommplatform.Init(context, appInfo);
		
		Bundle extras = new Bundle();
		extras.putString("xiaomi_app_id", appId);
		OuyaMetrics.getInstance().logMetric(null, "odk_xiaomi_mode", extras);
		
		// Success is reported right after MiCommplatform.Init returns, without waiting for any SDK
		// callback.
		initListener.onSuccess();
	}
	
	String toOuyaId(String productId) {
		return ouyaIdsByProductId.get(productId);
	}

	<T> Runnable wrapRequest(Activity activity, RequestRunnable<T> request) {
		// Every public request goes through this, so each one first waits for the facade to be
		// enabled and for a Mi login to finish.
		return new LoginRunnable<T>(this, facade, activity, request);
	}
	
	@Override
	Runnable requestProducts(Activity activity, String[] productList, OuyaResponseListener<List<Product>> productsResponseListener) {
		return wrapRequest(activity, new GetProductsRequest(activity, productList, productsResponseListener));
	}

	@Override
	Runnable requestGamerInfo(Activity activity, OuyaResponseListener<GamerInfo> gamerInfoResponseListener) {
		return wrapRequest(activity, new GetGamerInfoRequest(activity, gamerInfoResponseListener));
	}

	@Override
	Runnable requestGamerUuid(Activity activity, OuyaResponseListener<String> gamerUuidResponseListener) {
		return wrapRequest(activity, new GetUuidRequest(activity, gamerUuidResponseListener));
	}
	
	@Override
	Runnable purchase(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> purchaseResponseListener) {
		return wrapRequest(activity, new MiPurchaseRequest(activity, purchasable, purchaseResponseListener));
	}

	@Override
	Runnable requestReceipts(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsResponseListener) {
		return wrapRequest(activity, new GetReceiptsRequest(activity, receiptsResponseListener));
	}

	@Override
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// No activity results are consumed here; login and payment outcomes arrive through the SDK
		// listeners instead.
		return false;
	}

	@Override
	RequestQueueProcessor getQueueProcessor() {
		return requestQueue;
	}

	/**
	 * Receives the SDK outcome for whichever request currently owns responseListener.
	 */
	interface ResponseCallback {
		void onComplete(int code, JSONObject data);
		void onError(int code, JSONObject data);
	}

	private void loadProductIds(Bundle data) {
		ouyaIdsByProductId.clear();
		productIdsByOuyaId.clear();
		// The list must be present, since the loop cannot iterate a null array; both maps are
		// cleared first so that a second init does not keep stale entries.
		String[] productIds = data.getStringArray("tv.zalvetra.product_id_list");
		for (String productId : productIds) {
			String ouyaId = toSafeProductId(productId);
			ouyaIdsByProductId.put(productId, ouyaId);
			// If two ids sanitize to the same code, this reverse entry keeps only the later id.
			productIdsByOuyaId.put(ouyaId, productId);
		}
	}

	private String toSafeProductId(String productId) {
		// The result is the code sent to the SDK for products and purchases; the arguments are the
		// prefix, length limit, pattern and replacement used by the base-class helper.
		return buildTruncatedString(productId, "O", 40, "[^A-Za-z0-9._]", ".");
	}

	/**
	 * Gate that reschedules itself on the handler until the facade is enabled and gamerJson is
	 * set, then posts the wrapped request.
	 */
	private static class LoginRunnable<T> extends RequestRunnable {
		private final RequestRunnable<T> request;
		private final XiaomiRequestFactory factory;
		private final Activity activity;
		private final OuyaFacade facade;

		/**
		 * Static, so at most one login is in flight across all factories; other runnables keep
		 * reposting themselves until it is cleared.
		 */
		private static Object activeLogin;

		private static final Object loginLock = new Object();

		public LoginRunnable(XiaomiRequestFactory xiaomiRequestFactory, OuyaFacade ouyaFacade, Activity activity, RequestRunnable<T> request) {
			super(null, null);
			this.factory = xiaomiRequestFactory;
			this.request = request;
			this.activity = activity;
			this.facade = ouyaFacade;
		}

		private void postSelf() {
			factory.handler.post(this);
		};

		@Override
		public void execute() {

			// Not enabled yet: repost instead of blocking, so the main thread keeps running.
			if ( !facade.isEnabled ) {
				postSelf();
				return;
			}

			// Another runnable owns the login, so this one waits its turn; the owner passes this
			// check when it reposts itself after success.
			if (null != activeLogin && activeLogin != this) {
				postSelf();
				return;
			}

			if (null == factory.gamerJson) {
				synchronized( loginLock ) {
					// Checked again under loginLock, so two runnables that both saw gamerJson as
					// null cannot both start miLogin.
					if ( null == activeLogin ) {
						activeLogin = this;
						MiCommplatform.getInstance().miLogin(activity, new OnLoginProcessListener() {
							public void finishLoginProcess(int code, MiAccountInfo account) {
    						    // On success the account is turned into
    						    // {"gamer":{"uuid":..,"username":..}}; for example uid 12345 gives
    						    // uuid "12345".
    						    if( 0 == code ) {
    						    	Long uid = account.getUid();
    						    	factory.uuid = uid.toString();
    						    	factory.username = account.getNikename();

    						    	JSONObject gamer = new JSONObject();
    						    	try {
										gamer.put("uuid", factory.uuid);
										gamer.put("username", factory.username);
										JSONObject json = new JSONObject();
										json.put("gamer", gamer);
										factory.gamerJson = json.toString();
									} catch (JSONException e) {
										factory.gamerJson = null;
									}
    						    	// Reposting lets this runnable take the logged-in path below,
    						    	// which posts the request and clears activeLogin.
    						    	postSelf();
    						    } else if( -12 == code ) {
    						    	request.postCancel();
    						    	activeLogin = null;
    						    } else if( -102 == code || -103 == code ) {
    						    	request.postFailure(code, "Unable to login to Mi account", null);
    						    	activeLogin = null;
    						    } else {
    						    	request.postFailure(code, "Unknown error", null);
    						    	activeLogin = null;
    						    }
    						}
						});
					} else {
						// Lost the race for the login; try again on a later handler pass.
						postSelf();
					}
				}
            	return;
            }
            
            // Already logged in: the real request runs on the handler, and the login slot is
            // released for the next runnable.
            factory.handler.post(request);
            activeLogin = null;
		}
	}
	
	/**
	 * Sends the mapped product codes to getProducts and turns the returned "products" array into
	 * Product objects keyed by the caller ids.
	 */
	private class GetProductsRequest extends ProductListRequest {
		/**
		 * Caller ids with no mapping are left out of this array, so unknown products never reach
		 * the SDK request.
		 */
		private JSONArray productCodes = new JSONArray();
		private ResponseCallback productsCallback = new ResponseCallback() {
			@Override
			public void onComplete(int code, JSONObject data) {
				if ( null != data ) {
					ArrayList<Product> products = new ArrayList<Product>();
					JSONArray productsJsonList = data.optJSONArray("products");
					// A missing array or missing data fails the request with 3002, and so does a
					// bad price in any single entry, so either all parsed products are delivered
					// or none are.
					if ( null != productsJsonList ) {
						try {
							for (int n = 0, length = productsJsonList.length(); n<length; ++n) {
								JSONObject productJson = productsJsonList.optJSONObject(n);
								Product product = parseProduct(productJson);
								if (null != product) {
									products.add(product);
								}
							}
							deliverProducts(products);
						} catch (NumberFormatException e) {
							postFailure(3002, e.getMessage(), null);
						}
					} else {
						postFailure(3002, "No products returned from server", null);
					}
				} else {
					postFailure(3002, "General Error", null);
				}
				
			}
			
			@Override
			public void onError(int code, JSONObject data) {
				// The SDK error code is passed on to the caller unchanged.
				Log.e("OUYA-XRF", "getProducts onError received code: " + code + (null != data ? " - " + data.toString() : ""));
				postFailure(code, "General Error: " + code, null);
			}
		};

		public GetProductsRequest(Activity activity, String[] productList, OuyaResponseListener<List<Product>> productsResponseListener) {
			super(activity, productList, productsResponseListener, finishedListener);

			for (String uuid : productList) {
				String ouyaId = toOuyaId(uuid);
				if (null != ouyaId) {
					productCodes.put(ouyaId);
				}
			}
		}

		@Override
		void execute() throws RemoteException {
			// The callback must be installed before the SDK call, because the shared listener
			// drops responses that arrive while no callback is set.
			responseListener.setCallback(productsCallback);
			MiCommplatform.getInstance().getProducts(activity, productCodes, responseListener);
		}

		/**
		 * Returns null for a null entry or for a code with no reverse mapping, and the caller
		 * skips those; only a price that cannot be parsed aborts the whole list.
		 */
		private Product parseProduct(JSONObject productJson) throws NumberFormatException {
			Product product = null;
			if (productJson != null) {
				String ouyaProductId = productJson.optString("productCode");

				if (productIdsByOuyaId.containsKey(ouyaProductId)) {
					String productIdentifier = productIdsByOuyaId.get(ouyaProductId);
					String type = productJson.optString("type");
					String identifier = productJson.optString("name");
					String description = productJson.optString("description");
					String currencyCode = productJson.optString("currencyCode");
					String localPrice = productJson.optString("price");
					
					Product.Type typeEnum = Product.Type.UNKNOWN;
					// The type string is matched ignoring case, so "Consumable" becomes
					// CONSUMABLE; any other value stays UNKNOWN.
					if ("consumable".equalsIgnoreCase(type)) {
						typeEnum = Product.Type.CONSUMABLE;
					} else if ("entitlement".equalsIgnoreCase(type)) {
						typeEnum = Product.Type.ENTITLEMENT;
					} else if ("subscription".equalsIgnoreCase(type)) {
						typeEnum = Product.Type.SUBSCRIPTION;
					}
					
					// optString gives "" when price is absent, and parsing "" throws
					// NumberFormatException; a price of "1.99" gives 1.99.
					double price = Double.parseDouble(localPrice);
					
					int priceInCents = 0;
					
					product = new Product(
							productIdentifier,
							identifier,
							priceInCents,
							price, 
							currencyCode,
							price,
							0.0,
							description,
							null,
							typeEnum);
				} else {
					Log.w("OUYA-XRF", "Unable to purchase "+ouyaProductId+" - unknown product ID.");
				}
			} else {
				Log.w("OUYA-XRF", "Product JSON was null");
			}
			return product;
		}

		public void deliverProducts(List<Product> products) {
			super.postSuccess(products);
		}

		@Override
		public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
			super.postFailure(errorCode, errorMessage, optionalData);
		}

		@Override
		public void postCancel() {
			super.postCancel();
		}

		/**
		 * The untyped postSuccess is routed through deliverProducts, so both success paths end in
		 * the base postSuccess.
		 */
		@Override
		public void postSuccess(Object result) {
			deliverProducts((List<Product>) result);
		}
	}
	
	private class GetGamerInfoRequest extends GamerInfoRequest {
		public GetGamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> gamerInfoResponseListener) {
			super(activity, gamerInfoResponseListener, finishedListener);
		}

		@Override
		void execute() throws RemoteException {
            // Reads the cached gamerJson; a missing uuid or username field becomes an empty
            // string, while a missing "gamer" object fails the request with -1.
            if (null != gamerJson) {
                try {
                    JSONObject json = new JSONObject(gamerJson);
                    JSONObject gamer = json.getJSONObject("gamer");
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

		public void deliverGamerInfo(GamerInfo info) {
			super.postSuccess(info);
		}

		@Override
		public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
			super.postFailure(errorCode, errorMessage, optionalData);
		}
		
		@Override
		public void postCancel() {
			super.postCancel();
		}

		@Override
		public void postSuccess(Object result) {
			deliverGamerInfo((GamerInfo) result);
		}
	}

	private class GetUuidRequest extends GamerUuidRequest {
		public GetUuidRequest(Activity activity, OuyaResponseListener<String> gamerUuidResponseListener) {
			super(activity, gamerUuidResponseListener, finishedListener);
		}

		@Override
		void execute() throws RemoteException {
            // Delivers the uuid only when gamerJson is set, so an empty or failed login gives "Not
            // logged in" rather than a null result.
            if (null != gamerJson) {
                deliverUuid(uuid);
            } else {
            	postFailure(-1, "Not logged in", null);
            }
		}

		public void deliverUuid(String uuid) {
			super.postSuccess(uuid);
		}

		@Override
		public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
			super.postFailure(errorCode, errorMessage, optionalData);
		}
		
		@Override
		public void postCancel() {
			super.postCancel();
		}

		@Override
		public void postSuccess(Object result) {
			deliverUuid((String) result);
		}
	}

	private class MiPurchaseRequest extends PurchaseRequest {
		final String orderId;
		
		MiPurchaseRequest(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> purchaseResponseListener) {
			super(activity, purchasable, purchaseResponseListener, finishedListener);
			// Captured once here; the same order id goes to the SDK as the CP order id and comes
			// back in the PurchaseResult.
			this.orderId = purchasable.getOrderId();
		}

		@Override
		void execute() throws RemoteException {
			// Purchases only work for ids listed at init; any other id fails with -1 before the
			// SDK is called.
			String productCode = ouyaIdsByProductId.get(purchasable.getProductId());
			if ( null == productCode ) {
				postFailure(-1, "Unknown product: "+purchasable.getProductId(), null);
				return;
			}
			
			MiBuyInfoOffline miBuyInfo = new MiBuyInfoOffline();
	        miBuyInfo.setCpOrderId(orderId);
	        miBuyInfo.setProductCode(productCode);
	        // Each purchase buys exactly one unit of the product.
	        miBuyInfo.setCount(1);
	        
			MiCommplatform.getInstance().miUniPayOffline(activity, miBuyInfo, new OnPayProcessListener() {
				public void finishPayProcess(int code) {
					Bundle extras = new Bundle();
					extras.putString("package_name", activity.getApplicationContext().getPackageName());
					extras.putString("activity", activity.getComponentName().getClassName());
					extras.putString("product_name", purchasable.getProductId());
					extras.putString("result_code", Integer.toString(code));
				    // Both 0 and -18005 count as success and give a PurchaseResult that holds the
				    // SDK code; -18004 is a cancel, and any other code is a failure that passes
				    // the code on.
				    if( -18005 == code || 0 == code ) {
						PurchaseResult result = new PurchaseResult(code, orderId, purchasable.getProductId());
						deliverResult(result);
						extras.putString("result", "success");
				    } else if( -18004 == code ) {
						postCancel();
						extras.putString("result", "cancel");
				    } else {
						postFailure(code, "An error occurred", null);
						extras.putString("result", "failure");
				    }
					// Logged for every outcome, after the result has been posted to the caller.
					OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", extras);
				}
			});
		}

		public void deliverResult(PurchaseResult result) {
			super.postSuccess(result);
		}

		@Override
		public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
			super.postFailure(errorCode, errorMessage, optionalData);
		}
		
		@Override
		public void postCancel() {
			super.postCancel();
		}

		@Override
		public void postSuccess(Object result) {
			deliverResult((PurchaseResult) result);
		}
	}
	
	private class GetReceiptsRequest extends ReceiptsRequest {
		private ResponseCallback receiptsCallback = new ResponseCallback() {
			@Override
			public void onComplete(int code, JSONObject data) {
				// A fresh list per response, so the 1008 path hands back an empty collection.
				ArrayList<Receipt> receipts = new ArrayList<Receipt>();
				// Code 1008 yields an empty receipt list instead of a failure, here and in
				// onError.
				if (1008 == code) {
					deliverReceipts(receipts);
				} else if ( null != data ) {
					JSONArray productsJsonList = data.optJSONArray("purchases");
					if ( null != productsJsonList ) {
						try {
							// Entries that are null or whose product code has no mapping are
							// skipped; a JSON or parse exception from any entry fails the whole
							// request with 3002.
							for (int n = 0, length = productsJsonList.length(); n<length; ++n) {
								JSONObject productJson = productsJsonList.optJSONObject(n);
								Receipt receipt = parseReceipt(productJson);
								if (receipt != null) {
									receipts.add(receipt);
								}
							}
							deliverReceipts(receipts);
						} catch (ParseException e) {
							postFailure(3002, e.getMessage(), null);
						} catch (JSONException e) {
							postFailure(3002, e.getMessage(), null);
						}
					} else {
						postFailure(3002, "Server did not return purchase list", null);
					}
				} else {
					postFailure(3002, "General error", null);
				}
			}
			
			@Override
			public void onError(int code, JSONObject data) {
				if (1008 == code) {
					ArrayList<Receipt> receipts = new ArrayList<Receipt>();
					deliverReceipts(receipts);					
				} else {
					Log.e("OUYA-XRF", "getPurchases onError received code: " + code);
					postFailure(code, "General Error: " + code, null);
				}
			}
		};

		GetReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsResponseListener) {
			super(activity, receiptsResponseListener, finishedListener);
		}

		@Override
		void execute() throws RemoteException {
			// Same shared-listener rule as products: install the callback first, then start the
			// SDK call.
			responseListener.setCallback(receiptsCallback);
			MiCommplatform.getInstance().getPurchases(activity, responseListener);
		}

		private Receipt parseReceipt(JSONObject receiptJson) throws JSONException, ParseException {
			Receipt receipt = null;

			if (receiptJson != null) {
				Date purchaseDate = null;
				// purchaseDate is read as a long and passed straight to Date as milliseconds; when
				// the key is absent the receipt date stays null.
				if (receiptJson.has("purchaseDate")) {
					long purchaseTime = receiptJson.getLong("purchaseDate");
					purchaseDate = new Date(purchaseTime);
				}
				
				// Every receipt gets a cancellation date of time 0 instead of null.
				Date cancellationDate = new Date();
				cancellationDate.setTime(0);

				String ouyaProductId = receiptJson.optString("productCode");

				String productId = productIdsByOuyaId.get(ouyaProductId);
				// Purchases of codes that are not in the init list are logged and left out of the
				// result.
				if (productId == null) {
					Log.w("OUYA-XRF", "Found receipt for non-OUYA product " + ouyaProductId + ".  Ignoring.");
				} else {
	                
	                // orderId is required: if it is absent, getString throws and the whole receipt
	                // request fails, while the currency and price fields fall back to "USD", 0 and
	                // 0.0.
	                String orderId = receiptJson.getString("orderId");
	                String currencyCode = receiptJson.optString("currencyCode", "USD");
					receipt = new Receipt(productId, receiptJson.optInt("priceInCents", 0), purchaseDate, cancellationDate, uuid, orderId, receiptJson.optDouble("price", 0.0), currencyCode);
				}
			} else {
				Log.w("OUYA-XRF", "Receipt object is null");
			}

			return receipt;
		}

		public void deliverReceipts(Collection<Receipt> receipts) {
			super.postSuccess(receipts);
		}

		@Override
		public void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
			super.postFailure(errorCode, errorMessage, optionalData);
		}

		@Override
		public void postCancel() {
			super.postCancel();
		}

		/**
		 * The untyped postSuccess is cast and routed through deliverReceipts, matching the other
		 * requests.
		 */
		@Override
		public void postSuccess(Object result) {
			deliverReceipts((Collection<Receipt>) result);
		}
	}
}
