/*
 * Robolectric tests of OuyaFacade against the IapServiceStandIn store and the MiCommplatform and
 * AliTvSdk classes. setUp resets the facade singleton, the detected hardware and the static state
 * of both SDK classes, then registers MetricsServiceStandIn and the IapServiceStandIn with
 * Console.register. Each request goes through Answer, which records the one callback it receives;
 * await idles the main looper first, because answers are only checked after queued tasks run.
 * Calling init again after forgetHardwareQuietly with xiaomiInfo or alibabaInfo switches which
 * store answers, as the username and order-id checks show.
 */
package tv.zalvetra.console.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;

import com.de.aligame.api.AliTvSdk;
import com.de.aligame.tv.models.BaodianUserInfo;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.zalvetra.console.internal.alibaba.AliPurchasable;
import tv.zalvetra.console.internal.hardware.HardwareDetectionTest;
import tv.zalvetra.standin.Console;
import tv.zalvetra.standin.MetricsServiceStandIn;
import tv.zalvetra.standin.IapServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OuyaFacadeTest {
    /**
     * Made once and kept for every test because the field is static. The store is built with the
     * private half, and developerInfo hands the facade the encoded public half.
     */
    private static KeyPair developerKeys;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The component that storeThatCannotBeBoundIsNotEnabled marks as unbindable.
     */
    private final ComponentName iapComponent = new ComponentName("tv.zalvetra", IapServiceStandIn.CLASS_NAME);
    private Activity activity;
    private IapServiceStandIn service;
    private OuyaFacade facade;

    /** Records the one answer a request gets: the result, or "failure CODE" or "cancel". */
    static class Answer<T> implements OuyaResponseListener<T> {
        T result;
        /**
         * Stays null until a callback arrives, which lets a test see that a request has not yet
         * been answered.
         */
        String outcome;

        public void onSuccess(T value) { result = value; outcome = "success"; }
        /**
         * Keeps only the code, so failures compare as strings such as failure 3004; the message
         * and Bundle are dropped.
         */
        public void onFailure(int errorCode, String errorMessage, Bundle optionalData) { outcome = "failure " + errorCode; }
        public void onCancel() { outcome = "cancel"; }

        Answer<T> await() {
            // Robolectric runs every task queued on the main looper here, so callbacks posted
            // there reach this listener before the test reads it.
            shadowOf(Looper.getMainLooper()).idle();
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Key generation runs on the first setUp only.
        if (developerKeys == null) {
            developerKeys = Console.newDeveloperKeys();
        }
        // Each test starts with a fresh facade and detects the hardware afresh.
        Field instance = OuyaFacade.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Reflection clears the static instance field, so getInstance below creates a new facade.
        instance.set(null, null);
        HardwareDetectionTest.forgetHardware();
        facade = OuyaFacade.getInstance();
        // setup drives the Activity through its creation lifecycle, and requests are made against
        // it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The uuid gamer-1 and the given username are what the gamer-info checks read back.
        service = new IapServiceStandIn(developerKeys.getPrivate(), "gamer-1", "Ada");
        // Only sword and shield are added; ghost, never added, serves as the unknown id in the
        // product-list test.
        service.addProduct(new Product("sword", "Sword", 99, 0.99, "USD", 0.99, 0, "Sharp", null, Product.Type.ENTITLEMENT));
        service.addProduct(new Product("shield", "Shield", 249, 2.49, "USD", 2.49, 0, "Round", null, Product.Type.ENTITLEMENT));
        Console.register(app, MetricsServiceStandIn.CLASS_NAME, new MetricsServiceStandIn());
        Console.register(app, IapServiceStandIn.CLASS_NAME, service);

        // MiCommplatform and AliTvSdk keep static state, so products, accounts, payment approval
        // and charges are reset here to keep the tests independent.
        MiCommplatform.reset();
        MiCommplatform.getInstance().addProduct("Osword", "Sword", "0.99", "CNY", "entitlement");
        AliTvSdk.approvePayments(false);
        AliTvSdk.Account.signIn(null);
        AliTvSdk.getCharges().clear();
    }

    private Bundle developerInfo(KeyPair keys) {
        Bundle info = new Bundle();
        info.putString("tv.zalvetra.developer_id", "dev-1");
        // getEncoded gives the public key as a byte array, the form in which the facade receives
        // it.
        info.putByteArray("tv.zalvetra.developer_public_key", keys.getPublic().getEncoded());
        return info;
    }

    private Bundle xiaomiInfo() {
        // Init answers from MiCommplatform under this override together with the com.xiaomi keys
        // below, as the username checks show.
        ShadowSystemProperties.override("ro.product.device", "braveheart");
        Bundle info = developerInfo(developerKeys);
        info.putString("com.xiaomi.app_id", "mi-app");
        info.putString("com.xiaomi.app_key", "mi-key");
        info.putStringArray("tv.zalvetra.product_id_list", new String[] {"sword"});
        return info;
    }

    private Bundle alibabaInfo() {
        // Init answers from AliTvSdk under this property together with the com.de.aligame keys
        // below.
        ShadowSystemProperties.override("ro.yunos.hardware", "yunos");
        Bundle info = developerInfo(developerKeys);
        info.putString("com.de.aligame.app_id", "ali-app");
        info.putString("com.de.aligame.app_secret", "ali-secret");
        return info;
    }

    private Answer<List<Product>> products(String... ids) {
        Answer<List<Product>> answer = new Answer<List<Product>>();
        facade.requestProductList(activity, ids, answer);
        return answer.await();
    }

    private Answer<PurchaseResult> purchase(Purchasable purchasable) {
        Answer<PurchaseResult> answer = new Answer<PurchaseResult>();
        facade.requestPurchase(activity, purchasable, answer);
        return answer.await();
    }

    private Answer<GamerInfo> gamerInfo() {
        Answer<GamerInfo> answer = new Answer<GamerInfo>();
        facade.requestGamerInfo(activity, answer);
        return answer.await();
    }

    @Test
    public void initPicksTheStoreAndRunsRequestsMadeBeforeIt() {
        Answer<List<Product>> early = new Answer<List<Product>>();
        facade.requestProductList(activity, new String[] {"sword"}, early);
        // Before init the request is held without an answer; after init the same listener receives
        // the product list.
        assertEquals(null, early.await().outcome);

        facade.init(app, developerInfo(developerKeys));
        assertEquals("sword", early.await().result.get(0).getIdentifier());
        assertTrue(facade.isEnabled);
        assertEquals("Ada", gamerInfo().result.getUsername());

        // Clears the detected hardware so the next init detects it again under the new properties.
        HardwareDetectionTest.forgetHardwareQuietly();
        MiCommplatform.getInstance().setAccount(new MiAccountInfo(42, "Mi Ada"));
        facade.init(app, xiaomiInfo());
        assertEquals("Mi Ada", gamerInfo().result.getUsername());

        HardwareDetectionTest.forgetHardwareQuietly();
        // Replaces the device value that xiaomiInfo set, before the AliTvSdk init.
        ShadowSystemProperties.override("ro.product.device", "cardhu");
        AliTvSdk.Account.signIn(new BaodianUserInfo("ali-7", "Ali Ada"));
        facade.init(app, alibabaInfo());
        assertEquals("Ali Ada", gamerInfo().result.getUsername());
    }

    @Test
    public void storeThatCannotBeBoundIsNotEnabled() {
        // Robolectric makes binding to this component fail, and the facade then stays disabled.
        shadowOf(app).declareComponentUnbindable(iapComponent);
        facade.init(app, developerInfo(developerKeys));
        assertFalse(facade.isEnabled);
    }

    @Test
    public void productListGivesTheKnownProductsWithPrices() {
        facade.init(app, developerInfo(developerKeys));
        // Three ids go in and two products come out: ghost is dropped, and the others keep the
        // requested order.
        List<Product> found = products("sword", "ghost", "shield").result;
        assertEquals(2, found.size());
        assertEquals("sword", found.get(0).getIdentifier());
        assertEquals(0.99, found.get(0).getLocalPrice(), 0);
        assertEquals("$2.49", found.get(1).getFormattedPrice());
    }

    @Test
    public void purchaseIsUnpaidUntilApprovedAndMustConfirmTheOrder() throws Exception {
        facade.init(app, developerInfo(developerKeys));
        // With paymentsApproved still false, the store refuses, and the failure carries its UNPAID
        // code.
        assertEquals("failure " + IapServiceStandIn.UNPAID, purchase(new Purchasable("sword", "order-1")).outcome);

        service.paymentsApproved = true;
        PurchaseResult result = purchase(new Purchasable("sword", "order-2")).result;
        assertEquals("order-2", result.getOrderId());
        assertEquals("sword", result.getProductIdentifier());

        // The store now answers with an order id different from the one requested, which the
        // facade turns into failure 3004.
        service.answeredOrderId = "order-other";
        assertEquals("failure 3004", purchase(new Purchasable("sword", "order-3")).outcome);

        // A reply the developer's public key does not open.
        service.answeredOrderId = null;
        service.replyKey = Console.newDeveloperKeys().getPrivate();
        // A wrong reply key gives the same code, 3004, as a mismatched order id.
        assertEquals("failure 3004", purchase(new Purchasable("sword", "order-4")).outcome);
    }

    @Test
    public void purchaseOnXiaomiAndAlibabaWhenApproved() {
        MiCommplatform.getInstance().setAccount(new MiAccountInfo(42, "Mi Ada"));
        facade.init(app, xiaomiInfo());
        // Unapproved MiCommplatform payments fail with PAY_UNPAID; after approval, the order id
        // comes back unchanged.
        assertEquals("failure " + MiCommplatform.PAY_UNPAID, purchase(new Purchasable("sword", "mi-1")).outcome);
        MiCommplatform.getInstance().approvePayments(true);
        assertEquals("mi-2", purchase(new Purchasable("sword", "mi-2")).result.getOrderId());

        HardwareDetectionTest.forgetHardwareQuietly();
        ShadowSystemProperties.override("ro.product.device", "cardhu");
        facade.init(app, alibabaInfo());
        Product charm = new Product("charm", "Charm", 29, 0.29, "CNY", 0.29, 0, "Lucky", null, Product.Type.CONSUMABLE);
        // An unapproved AliTvSdk payment fails with code 100.
        assertEquals("failure 100", purchase(new AliPurchasable(charm, "ali-1")).outcome);
        AliTvSdk.approvePayments(true);
        // setUp cleared the charges, so index 1 below is the second charge recorded in this test.
        assertEquals("ali-2", purchase(new AliPurchasable(charm, "ali-2")).result.getOrderId());
        // The charge is the price rounded to whole cents.
        assertEquals("Charm:29", AliTvSdk.getCharges().get(1));
    }

    @Test
    public void receiptsComeNewestFirst() throws Exception {
        service.paymentsApproved = true;
        facade.init(app, developerInfo(developerKeys));
        purchase(new Purchasable("sword", "order-1"));
        // The pause gives the two purchases distinct times, so their newest-first order is
        // definite.
        Thread.sleep(5);
        purchase(new Purchasable("shield", "order-2"));

        Answer<Collection<Receipt>> answer = new Answer<Collection<Receipt>>();
        facade.requestReceipts(activity, answer);
        List<String> identifiers = new ArrayList<String>();
        for (Receipt receipt : answer.await().result) {
            identifiers.add(receipt.getIdentifier());
        }
        // shield, bought last, comes first.
        assertEquals(List.of("shield", "sword"), identifiers);
    }

    @Test
    public void gamerInfoAndUuidFromTheConsoleAndFromXiaomiAfterLogin() {
        facade.init(app, developerInfo(developerKeys));
        assertEquals("gamer-1", gamerInfo().result.getUuid());
        Answer<String> uuid = new Answer<String>();
        facade.requestGamerUuid(activity, uuid);
        assertEquals("gamer-1", uuid.await().result);

        HardwareDetectionTest.forgetHardwareQuietly();
        facade.init(app, xiaomiInfo());
        // Without a MiCommplatform account, gamer info fails with LOGIN_FAILED; setting the
        // account is then enough, with no new init.
        assertEquals("failure " + MiCommplatform.LOGIN_FAILED, gamerInfo().outcome);
        MiCommplatform.getInstance().setAccount(new MiAccountInfo(42, "Mi Ada"));
        // The uuid is the account's numeric id 42 as a string.
        assertEquals("42", gamerInfo().result.getUuid());
        uuid = new Answer<String>();
        facade.requestGamerUuid(activity, uuid);
        assertEquals("42", uuid.await().result);
    }

    @Test
    public void testModeReachesTheConsoleAndIsRefusedElsewhere() {
        facade.init(app, developerInfo(developerKeys));
        facade.setTestMode();
        // The test mode only reaches the service once queued tasks run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.testMode);

        HardwareDetectionTest.forgetHardwareQuietly();
        facade.init(app, xiaomiInfo());
        try {
            facade.setTestMode();
            // fail throws AssertionError, which the RuntimeException catch does not take, so a
            // missing exception fails the test.
            fail();
        } catch (RuntimeException e) {
            assertEquals("Test mode is not supported on this platform", e.getMessage());
        }
    }
}
