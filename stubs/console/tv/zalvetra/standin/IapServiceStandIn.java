package tv.zalvetra.standin;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.api.OuyaEncryptionHelper;
import tv.zalvetra.console.api.Product;
import tv.zalvetra.console.api.Purchasable;
import tv.zalvetra.console.internal.IIapServiceDefinition;
import tv.zalvetra.console.internal.OptionsListener;
import tv.zalvetra.console.internal.ProductListener;
import tv.zalvetra.console.internal.PurchaseListener;

/**
 * Stand-in for the console framework's purchase service (tv.zalvetra /
 * tv.zalvetra.console.service.iap.IapService): a catalogue, a signed-in gamer, and the purchases
 * made, sealed with the developer's private key; a receipt carries the product's own price and
 * currency. Payments answer unpaid unless a test approves them.
 */
public class IapServiceStandIn extends IIapServiceDefinition.IIapServiceDefinitionStub {
    public static final String CLASS_NAME = "tv.zalvetra.console.service.iap.IapService";
    /** Failure code of a payment that was not made. */
    public static final int UNPAID = 3001;
    /** Failure code of a purchase of a product that is not in the catalogue. */
    public static final int UNKNOWN_PRODUCT = 3010;

    private final PrivateKey developerKey;
    private final String gamerUuid;
    private final String gamerName;
    private final Map<String, Product> catalogue = new LinkedHashMap<String, Product>();
    private final List<JSONObject> purchases = new ArrayList<JSONObject>();
    public boolean paymentsApproved;
    public boolean testMode;
    /** When set, purchase replies name this order instead of the one bought. */
    public String answeredOrderId;
    /** When set, purchase replies are sealed with this key instead of the developer's. */
    public PrivateKey replyKey;

    public IapServiceStandIn(PrivateKey developerKey, String gamerUuid, String gamerName) {
        this.developerKey = developerKey;
        this.gamerUuid = gamerUuid;
        this.gamerName = gamerName;
    }

    public void addProduct(Product product) {
        catalogue.put(product.getIdentifier(), product);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void initialize() {
        testMode = true;
    }

    @Override
    public void requestItemsByFlags(String packageName, int marketplaceFlag, String[] productIds,
            ProductListener listener) throws RemoteException {
        List<Product> found = new ArrayList<Product>();
        for (String id : productIds) {
            if (catalogue.containsKey(id)) {
                found.add(catalogue.get(id));
            }
        }
        listener.onSuccess(found);
    }

    @Override
    public void purchase(String packageName, Purchasable purchasable, PurchaseListener listener)
            throws RemoteException {
        try {
            // The sealed fields follow the product and order ids in the parcel.
            Parcel parcel = Parcel.obtain();
            purchasable.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            String[] fields = new String[5];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = parcel.readInt() != 0 ? parcel.readString() : null;
            }
            parcel.recycle();
            JSONObject sealed = new JSONObject().put("key", fields[2]).put("iv", fields[3]).put("blob", fields[4]);
            JSONObject bought = new JSONObject(OuyaEncryptionHelper.open(sealed, developerKey));
            Product product = catalogue.get(bought.getString("identifier"));
            if (product == null) {
                listener.onFailure(UNKNOWN_PRODUCT, "No such product", null);
                return;
            }
            if (!paymentsApproved) {
                listener.onFailure(UNPAID, "Payment not made", null);
                return;
            }
            // The price in cents and the currency code, read from the product's parcel.
            parcel = Parcel.obtain();
            product.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            parcel.readString();
            parcel.readString();
            int priceInCents = parcel.readInt();
            parcel.readDouble();
            String currency = parcel.readString();
            parcel.recycle();
            String now = OuyaEncryptionHelper.dateFormat().format(new Date());
            purchases.add(new JSONObject().put("identifier", product.getIdentifier())
                    .put("priceInCents", priceInCents)
                    .put("purchaseDate", now).put("generatedDate", now).put("gamer", gamerName)
                    .put("uuid", bought.getString("uniqueId")).put("localPrice", product.getLocalPrice())
                    .put("currency", currency));
            String orderId = answeredOrderId != null ? answeredOrderId : bought.getString("uniqueId");
            listener.onSuccess(OuyaEncryptionHelper.seal(new JSONObject().put("uniqueId", orderId)
                    .put("identifier", product.getIdentifier()).toString(),
                    replyKey != null ? replyKey : developerKey).toString());
        } catch (GeneralSecurityException | IOException | JSONException e) {
            listener.onFailure(-1, e.getMessage(), null);
        }
    }

    @Override
    public void queryPurchases(String packageName, PurchaseListener listener) throws RemoteException {
        try {
            listener.onSuccess(OuyaEncryptionHelper.seal(new JSONObject().put("purchases", new JSONArray(purchases)).toString(),
                    developerKey).toString());
        } catch (GeneralSecurityException | IOException | JSONException e) {
            listener.onFailure(-1, e.getMessage(), null);
        }
    }

    /** Answers the gamer's uuid. */
    @Override
    public void requestGamerUuid(String packageName, PurchaseListener listener) throws RemoteException {
        listener.onSuccess(gamerUuid);
    }

    /** Answers the gamer's info. */
    @Override
    public void requestGamerInfo(String packageName, PurchaseListener listener) throws RemoteException {
        try {
            listener.onSuccess(new JSONObject().put("gamer",
                    new JSONObject().put("uuid", gamerUuid).put("username", gamerName)).toString());
        } catch (JSONException e) {
            listener.onFailure(-1, e.getMessage(), null);
        }
    }

    // The calls below are not made by the library.

    @Override
    public void requestProducts(String packageName, List<Purchasable> purchasableList, ProductListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryProductsByFlags(String packageName, int flags, List<Purchasable> purchasableList,
            ProductListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void sendOptions(Bundle options, OptionsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fetchStatus(int statusFlags, OptionsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryDetails(String packageName, OptionsListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void requestItems(String packageName, String[] productIds, ProductListener listener) {
        throw new UnsupportedOperationException();
    }
}
