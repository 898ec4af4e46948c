/*
 * Adapts the console request API to the Alibaba TV SDK. init reads the app id, secret and optional
 * notification URL from a bundle and starts the SDK. Each request class's execute calls into the
 * SDK and reports the outcome through postSuccess, postFailure or postCancel. Requests share a
 * main-looper handler and a lock with a HandlerRequestQueueProcessor, and the finished listener
 * notifies that processor under the same lock when a request ends. Purchases rely on init having
 * stored the notification URL, because that value decides between client-side and server-side
 * payment.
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

import com.de.aligame.api.AliTvSdk;
import com.de.aligame.api.IAuthListener;
import com.de.aligame.api.IGetUserinfoListener;
import com.de.aligame.api.IPayListener;
import com.de.aligame.tv.models.BaodianUserInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import tv.zalvetra.console.api.metrics.OuyaMetrics;
import tv.zalvetra.console.internal.alibaba.AliPurchasable;

class AliRequestFactory extends RequestFactory {
    /**
     * Shared monitor: handed to the queue processor and also held here when a finished request
     * notifies it, so both sides serialize on one object.
     */
    private final Object lock = new Object();

    /**
     * Bound to the main looper, so work posted through this handler runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by init and null until then; a null or empty value makes PurchaseRequest use plain
     * client-side payment.
     */
    private String notificationUrl;

    private HandlerRequestQueueProcessor requestQueue;
    /**
     * Given to the requests so the queue processor learns, under the shared lock, that a request
     * has ended.
     */
    private RequestRunnable.IRequestFinishedListener finishedListener = new RequestRunnable.IRequestFinishedListener() {
        @Override
        public void onRequestFinished() {
            synchronized (lock) {
                requestQueue.onRequestFinished();
            }
        }
    };

    // Forwards auth events to an optional listener.
    private AuthListenerDelegate authListener = new AuthListenerDelegate();

    AliRequestFactory(OuyaFacade ouyaFacade) {
        super(ouyaFacade);

        // Wires the queue processor to this factory, the main-thread handler and the shared lock;
        // getQueueProcessor returns this instance.
        requestQueue = new HandlerRequestQueueProcessor(this, handler, lock);
    }

    // Reads the device's cloud UUID via reflection; "false" when it is unavailable.
    private static String loadCloudUuid() {
        // Every reflection failure below is swallowed, so callers get this default instead of an
        // exception; reflection keeps the platform class out of compile-time dependencies.
        String cloudUuid = "false";
        try {
            Class<?> cloudUuidClass = Class.forName("com.yunos.baseservice.clouduuid.CloudUUID");
            Method method = cloudUuidClass.getMethod("getCloudUuid");
            // The method is static, so invoke gets a null receiver, and the result is cast
            // directly to String.
            cloudUuid = (String) method.invoke(null);
        } catch (NoSuchMethodException e) {
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        } catch (ExceptionInInitializerError e) {
        } catch (ClassNotFoundException e) {
        }
        return cloudUuid;
    }

    @Override
    Runnable requestProducts(final Activity activity, final String[] productIds, OuyaResponseListener<List<Product>> productListListener) {
        return submit(new ProductsRequest(activity, productIds, productListListener));
    }

    @Override
    Runnable purchase(final Activity activity, Purchasable purchasable, OuyaResponseListener<PurchaseResult> purchaseResultListener) {
        // Only this purchasable type carries the name and local price that PurchaseRequest reads,
        // so any other type is rejected before a request is built.
        if (!(purchasable instanceof AliPurchasable)) {
            throw new IllegalArgumentException("Incorrect purchasable supplied.  Was it created via Product.createPurchasable()?");
        }

        // Reads notificationUrl at call time, so a purchase created before init passes null.
        return submit(new PurchaseRequest(activity, purchasable, notificationUrl, purchaseResultListener, finishedListener));
    }

    @Override
    Runnable requestReceipts(final Activity activity, OuyaResponseListener<Collection<Receipt>> receiptsResponseListener) {
        return submit(new ReceiptsRequest(activity, receiptsResponseListener, finishedListener));
    }

    @Override
    Runnable requestGamerUuid(Activity activity, final OuyaResponseListener<String> responseListener) {
        // Adapts the gamer-info request: success passes on only the UUID, failure and cancel are
        // forwarded unchanged, and a null listener turns every outcome into a no-op.
        return requestGamerInfo(activity, new OuyaResponseListener<GamerInfo>() {
            @Override
            public void onSuccess(GamerInfo gamerInfo) {
                if (null != responseListener) {
                    responseListener.onSuccess(gamerInfo.getUuid());
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage, Bundle optionalData) {
                if (null != responseListener) {
                    responseListener.onFailure(errorCode, errorMessage, optionalData);
                }
            }

            @Override
            public void onCancel() {
                if (null != responseListener) {
                    responseListener.onCancel();
                }
            }
        });
    }

    @Override
    Runnable requestGamerInfo(final Activity activity, final OuyaResponseListener<GamerInfo> gamerInfoListener) {
        return submit(new GamerInfoRequest(activity, gamerInfoListener, finishedListener));
    }

    @Override
    void init(final Context context, final Bundle cpAliSettings, final IInitListener listener) {
        // Values come from the supplied bundle; a missing key yields null for that value.
        String cpId = cpAliSettings.getString("tv.zalvetra.alibaba_app_id");
        String cpRsaKey = cpAliSettings.getString("tv.zalvetra.alibaba_app_secret");
        notificationUrl = cpAliSettings.getString("tv.zalvetra.alibaba_notification_url");

        // SDK start-up success and failure reach the caller's listener, with failures reported as
        // code 101001 plus the SDK's error text; the auth delegate is registered here to receive
        // later auth events.
        AliTvSdk.init(context, cpId, cpRsaKey,
                new com.de.aligame.api.IInitListener() {
                    @Override
                    public void onInitFinish() {
                        //init success
                        listener.onSuccess();
                    }

                    @Override
                    public void onInitError(String error) {
                        //init failed
                        listener.onError(101001, error);
                    }
                }, authListener);
    }

    @Override
    boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Never consumes an activity result; payment outcomes arrive through the SDK's pay
        // listener instead.
        return false;
    }

    @Override
    RequestQueueProcessor getQueueProcessor() {
        return requestQueue;
    }

    /**
     * Returns the request itself as the Runnable without posting it anywhere, so running it is
     * left to the caller.
     */
    private <T> Runnable submit(RequestRunnable<T> request) {
        return request;
    }

    class GamerInfoRequest extends RequestFactory.GamerInfoRequest {
        public GamerInfoRequest(Activity activity, OuyaResponseListener<GamerInfo> listener, RequestRunnable.IRequestFinishedListener requestFinishedListener) {
            super(activity, listener, requestFinishedListener);
        }

        @Override
        void execute() throws RemoteException {
            // Checks login first, so no user-info call is made for a signed-out user; that case
            // fails with code 2001 and an empty bundle.
            if (!AliTvSdk.Account.isAuth()) {
                postFailure(2001, "User is not logged in", new Bundle());
                return;
            }

            AliTvSdk.Account.getUserInfo(new IGetUserinfoListener() {
                @Override
                public void onSuccess(BaodianUserInfo baodianUserInfo) {
                    // A success callback can still carry unusable info, which fails with code 100;
                    // otherwise the user id and nickname become the GamerInfo.
                    if (baodianUserInfo.isAvailable()) {
                        GamerInfo result = new GamerInfo(baodianUserInfo.getUserId(),
                                baodianUserInfo.getUserNick());
                        postSuccess(result);
                    } else {
                        postFailure(100, "User info is not available", new Bundle());
                    }
                }

                @Override
                public void onError(int code) {
                    // The SDK's error code is passed through unchanged, with a fixed message.
                    postFailure(code, "Error occurred while getting user info", new Bundle());
                }
            });
        }
    }

    /**
     * Static, so it cannot read the factory's notificationUrl and receives that value through its
     * constructor instead.
     */
    static class PurchaseRequest extends RequestFactory.PurchaseRequest {
        private String notificationUrl;

        public PurchaseRequest(Activity activity, Purchasable purchasable, String notificationUrl, OuyaResponseListener<PurchaseResult> listener, RequestRunnable.IRequestFinishedListener requestFinishedListener) {
            super(activity, purchasable, listener, requestFinishedListener);
            this.notificationUrl = notificationUrl;
        }

        @Override
        void execute() throws RemoteException {
            AliPurchasable aliPurchasable = (AliPurchasable) purchasable;
            String name = aliPurchasable.getName();
            // Rounded to the nearest cent, so a local price of 0.29 becomes 29 cents.
            int priceInCents = (int) Math.round(aliPurchasable.getLocalPrice() * 100.0);
            // Collects descriptive fields for the metrics event; the pay listener later adds the
            // outcome to this same bundle before logging it.
            Bundle optionalData = new Bundle();
            optionalData.putString("package_name", activity.getApplicationContext().getPackageName());
            optionalData.putString("activity", activity.getComponentName().getClassName());
            optionalData.putString("product_name", purchasable.getProductId());
            optionalData.putString("ali_device_id", loadCloudUuid());
            // Without a notification URL the SDK is paid directly; otherwise the order id and URL
            // are passed as well, routing the payment through the server flow.
            if (notificationUrl == null || notificationUrl.isEmpty()) {
                AliTvSdk.pay(name, priceInCents, buildPayListener(aliPurchasable, optionalData));
            } else {
                AliTvSdk.payFromServer(name, priceInCents, purchasable.getOrderId(),
                        notificationUrl, buildPayListener(aliPurchasable, optionalData));
            }
        }

        /**
         * Each outcome first reports to the caller, then writes its result fields into the shared
         * bundle and logs one odk_purchase_result metric.
         */
        private IPayListener buildPayListener(final AliPurchasable aliPurchasable, final Bundle optionalData) {
            return new IPayListener() {
                @Override
                public void onSuccess(String title, int price) {
                    // Result code 0 with the purchasable's order and product ids; the title and
                    // price passed back by the SDK are not used.
                    PurchaseResult pr = new PurchaseResult(0, aliPurchasable.getOrderId(), aliPurchasable.getProductId());
                    postSuccess(pr);
                    // Only success records a result_code; cancel and failure set just the result
                    // string.
                    optionalData.putString("result_code", Integer.toString(0));
                    optionalData.putString("result", "success");
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", optionalData);
                }

                @Override
                public void onCancel(String title, int price) {
                    postCancel();
                    optionalData.putString("result", "cancel");
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", optionalData);
                }

                @Override
                public void onError(String title, int price, String error) {
                    // SDK errors map to code 100, with the SDK's message and no extra data bundle.
                    postFailure(100, error, null);
                    optionalData.putString("result", "failure");
                    OuyaMetrics.getInstance().logMetric(null, "odk_purchase_result", optionalData);
                }
            };
        }
    }

    class ProductsRequest extends RequestFactory.ProductListRequest {
        public ProductsRequest(Activity activity, String[] productIds, OuyaResponseListener<List<Product>> listener) {
            super(activity, productIds, listener, finishedListener);
        }

        @Override
        void execute() throws RemoteException {
            postSuccess(new ArrayList<Product>());
        }
    }

    class ReceiptsRequest extends RequestFactory.ReceiptsRequest {
        ReceiptsRequest(Activity activity, OuyaResponseListener<Collection<Receipt>> listener, RequestRunnable.IRequestFinishedListener requestFinishedListener) {
            super(activity, listener, requestFinishedListener);

        }

        @Override
        void execute() throws RemoteException
        {
            Log.e("AliRequestFactory", "Not implemented yet: requestReceipts");
            postSuccess(new ArrayList<Receipt>());
        }
    }

    /**
     * Handed to the SDK at init so auth callbacks have a fixed target; each method checks for a
     * listener separately, so events arriving while none is set are dropped rather than queued.
     */
    static class AuthListenerDelegate implements IAuthListener {
        private IAuthListener listener;

        @Override
        public void onAuthCancel() {
            if (null != listener) {
                listener.onAuthCancel();
            }
        }

        @Override
        public void onAuthSucess(int code) {
            if (null != listener) {
                listener.onAuthSucess(code);
            }
        }

        @Override
        public void onLogout() {
            if (null != listener) {
                listener.onLogout();
            }
        }

        @Override
        public void onAuthError(int code, String message) {
            if (null != listener) {
                listener.onAuthError(code, message);
            }
        }
    }
}
