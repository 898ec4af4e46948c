package tv.zalvetra.console.api;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.List;

import tv.zalvetra.console.api.metrics.OuyaMetrics;
import tv.zalvetra.console.internal.AchievementSigner;
import tv.zalvetra.console.internal.hardware.HardwareDetection;

/**
 * Entry point of the store. init picks the store for this device (the console's purchase
 * service, Xiaomi or Alibaba); requests made before that store is ready wait and run once it is.
 */
public class OuyaFacade {
	public enum DeviceEnum {
		UNKNOWN, OUYA, MOJO, XIAOMI, ALIBABA, RAZER_FORGE
	}

	private static OuyaFacade instance;

	/**
	 * Set once the chosen store has initialised.
	 */
	boolean isEnabled;

	/**
	 * Holds requests until the chosen store is ready.
	 */
	private final RequestFactory waiting = new DirectRequestFactory(this);

	/**
	 * The store requests go to.
	 */
	private RequestFactory requestFactory = waiting;

	public static synchronized OuyaFacade getInstance() {
		if (instance == null) {
			instance = new OuyaFacade();
		}
		return instance;
	}

	private OuyaFacade() {
	}

	/**
	 * True when the console framework's package is installed.
	 */
	public static boolean isOuyaFrameworkInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("tv.zalvetra", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Reads the developer id (tv.zalvetra.developer_id) and public key (tv.zalvetra.developer_public_key,
	 * X.509 bytes) from developerInfo and starts the store the device's features pick.
	 */
	public void init(Context context, Bundle developerInfo) {
		final Context applicationContext = context.getApplicationContext();
		String developerId = developerInfo.getString("tv.zalvetra.developer_id");
		PublicKey publicKey;
		try {
			publicKey = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(developerInfo.getByteArray("tv.zalvetra.developer_public_key")));
		} catch (GeneralSecurityException e) {
			throw new IllegalArgumentException("Invalid developer public key", e);
		}
		AchievementSigner.getInstance().setPublicKey(publicKey);
		OuyaMetrics.getInstance().init(applicationContext);
		OuyaHTTP.setEnabled(applicationContext.checkCallingOrSelfPermission(Manifest.permission.INTERNET)
				== PackageManager.PERMISSION_GRANTED);

		isEnabled = false;
		requestFactory = waiting;

		Bundle features = HardwareDetection.enableFeatures(developerInfo, false);
		final RequestFactory factory;
		if (features.getBoolean("tv.zalvetra.enable_xiaomi_store_redirect")) {
			factory = new XiaomiRequestFactory(this);
		} else if (features.getBoolean("tv.zalvetra.enable_alibaba_store_redirect")) {
			factory = new AliRequestFactory(this);
		} else {
			factory = new IapServiceRequestFactory(this, developerId, publicKey);
		}
		factory.init(applicationContext, features, new RequestFactory.IInitListener() {
			@Override
			public void onSuccess() {
				isEnabled = true;
				requestFactory = factory;
				// The held requests come back through this facade and go to the new store.
				waiting.getQueueProcessor().processAllRequests();
			}

			@Override
			public void onError(int error, String message) {
				Log.e("OuyaFacade", "Store init failed (" + error + "): " + message);
			}
		});
	}

	public void requestProductList(Activity activity, String[] productIds, OuyaResponseListener<List<Product>> listener) {
		RequestFactory factory = requestFactory;
		factory.getQueueProcessor().addToQueue(factory.requestProducts(activity, productIds, listener));
	}

	public void requestPurchase(Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> listener) {
		RequestFactory factory = requestFactory;
		factory.getQueueProcessor().addToQueue(factory.purchase(activity, purchasable, listener));
	}

	public void requestReceipts(Activity activity, OuyaResponseListener<Collection<Receipt>> listener) {
		RequestFactory factory = requestFactory;
		factory.getQueueProcessor().addToQueue(factory.requestReceipts(activity, listener));
	}

	public void requestGamerUuid(Activity activity, OuyaResponseListener<String> listener) {
		RequestFactory factory = requestFactory;
		factory.getQueueProcessor().addToQueue(factory.requestGamerUuid(activity, listener));
	}

	public void requestGamerInfo(Activity activity, OuyaResponseListener<GamerInfo> listener) {
		RequestFactory factory = requestFactory;
		factory.getQueueProcessor().addToQueue(factory.requestGamerInfo(activity, listener));
	}

	/**
	 * Throws when the store has no test mode.
	 */
	public void setTestMode() {
		RequestFactory factory = requestFactory;
		factory.getQueueProcessor().addToQueue(factory.createTestModeRequest());
	}

	public boolean processActivityResult(int requestCode, int resultCode, Intent data) {
		return requestFactory.handleActivityResult(requestCode, resultCode, data);
	}
}
