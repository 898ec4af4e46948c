package tv.zalvetra.console.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.PublicKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to buy one product, with the order id the game chose for it. Before it is sent to the
 * purchase service it is sealed with the developer's public key; the order id then travels only
 * inside the seal.
 */
public class Purchasable implements Parcelable {
	private String productId;
	private String orderId;
	private String sealedKey;
	private String sealedIv;
	private String sealedBlob;

	protected Purchasable() {
	}

	public Purchasable(String productId, String orderId) {
		this.productId = productId;
		this.orderId = orderId;
	}

	public String getProductId() {
		return productId;
	}

	public String getOrderId() {
		return orderId;
	}

	/**
	 * Seals {"identifier":..,"uniqueId":..} for the service and clears the plain order id.
	 */
	public void encrypt(PublicKey publicKey) throws GeneralSecurityException, UnsupportedEncodingException {
		JSONObject purchase = new JSONObject();
		try {
			purchase.put("identifier", productId);
			purchase.put("uniqueId", orderId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		JSONObject sealed = OuyaEncryptionHelper.seal(purchase.toString(), publicKey);
		sealedKey = sealed.optString("key");
		sealedIv = sealed.optString("iv");
		sealedBlob = sealed.optString("blob");
		orderId = null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match readFromParcel; subclasses write their own fields after these.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		writeObjectStringToParcel(dest, productId);
		writeObjectStringToParcel(dest, orderId);
		writeObjectStringToParcel(dest, sealedKey);
		writeObjectStringToParcel(dest, sealedIv);
		writeObjectStringToParcel(dest, sealedBlob);
	}

	protected void readFromParcel(Parcel in) {
		productId = readStringFromParcel(in);
		orderId = readStringFromParcel(in);
		sealedKey = readStringFromParcel(in);
		sealedIv = readStringFromParcel(in);
		sealedBlob = readStringFromParcel(in);
	}

	/**
	 * A 1 or 0 marker comes first, so a null string round-trips as null.
	 */
	protected void writeObjectStringToParcel(Parcel dest, String value) {
		dest.writeInt(value != null ? 1 : 0);
		if (value != null) {
			dest.writeString(value);
		}
	}

	protected String readStringFromParcel(Parcel in) {
		return in.readInt() != 0 ? in.readString() : null;
	}

	public static final Parcelable.Creator<Purchasable> CREATOR = new Parcelable.Creator<Purchasable>() {
		@Override
		public Purchasable createFromParcel(Parcel in) {
			Purchasable purchasable = new Purchasable();
			purchasable.readFromParcel(in);
			return purchasable;
		}

		@Override
		public Purchasable[] newArray(int size) {
			return new Purchasable[size];
		}
	};
}
