/*
 * Seals text for the purchase service and opens its replies with a hybrid scheme: a fresh random
 * AES key encrypts the UTF-8 text under CBC, and RSA wraps that AES key. seal and open mirror each
 * other field for field. The two decrypt methods each call open and then parse the JSON it
 * recovers. No state is kept between calls, because each call builds its own Cipher instances and
 * date format.
 */
package tv.zalvetra.console.api;

import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the sealed replies of the purchase service and seals purchases for it. A sealed message is
 * {"key":..,"iv":..,"blob":..}, all Base64: an AES key wrapped with RSA, the AES/CBC iv, and the
 * AES-encrypted UTF-8 text. Replies are sealed with the developer's private key, so only the
 * matching public key opens them.
 */
public class OuyaEncryptionHelper {
	/**
	 * seal and open share these transformation strings, so the sealing and opening sides always
	 * pad and chain the same way.
	 */
	private static final String RSA = "RSA/ECB/PKCS1Padding";
	private static final String AES = "AES/CBC/PKCS5Padding";

	/**
	 * Dates in receipts, e.g. "2026-12-16T10:00:00.000Z".
	 */
	public static SimpleDateFormat dateFormat() {
		// A new instance is built on each call, because SimpleDateFormat keeps mutable parse state
		// and is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// The quoted 'Z' is only matched as a literal, so without this line the time would be read
		// in the device's own zone.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static JSONObject seal(String text, Key key) throws GeneralSecurityException, UnsupportedEncodingException {
		// 16 bytes gives an AES-128 key, and the iv is 16 bytes to match the AES block size.
		byte[] aesKey = new byte[16];
		byte[] iv = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(aesKey);
		random.nextBytes(iv);
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.ENCRYPT_MODE, key);
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
		JSONObject sealed = new JSONObject();
		try {
			sealed.put("key", Base64.encodeToString(rsa.doFinal(aesKey), Base64.NO_WRAP));
			sealed.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
			sealed.put("blob", Base64.encodeToString(aes.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP));
		} catch (JSONException e) {
			// put with String values is not expected to throw, so the checked exception is
			// rethrown unchecked and callers handle only crypto and encoding errors.
			throw new IllegalStateException(e);
		}
		return sealed;
	}

	public static String open(JSONObject sealed, Key key) throws GeneralSecurityException, IOException, JSONException {
		Cipher rsa = Cipher.getInstance(RSA);
		rsa.init(Cipher.DECRYPT_MODE, key);
		// The AES key must be unwrapped first because the AES cipher is initialised with it. A key
		// that does not match the one used to seal fails with a GeneralSecurityException.
		byte[] aesKey = rsa.doFinal(Base64.decode(sealed.getString("key"), Base64.NO_WRAP));
		Cipher aes = Cipher.getInstance(AES);
		aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"),
				new IvParameterSpec(Base64.decode(sealed.getString("iv"), Base64.NO_WRAP)));
		return new String(aes.doFinal(Base64.decode(sealed.getString("blob"), Base64.NO_WRAP)), "UTF-8");
	}

	/**
	 * The order id of the purchase the reply confirms: {"uniqueId":..,"identifier":..}.
	 */
	public String decryptPurchaseResponse(JSONObject response, PublicKey publicKey)
			throws ParseException, IOException, GeneralSecurityException, JSONException {
		// A decrypted object without "uniqueId" throws JSONException.
		return new JSONObject(open(response, publicKey)).getString("uniqueId");
	}

	/**
	 * The receipts in the reply: {"purchases":[{"identifier","priceInCents","purchaseDate",
	 * "generatedDate","gamer","uuid","localPrice","currency"}]}, in the reply's order.
	 */
	public List<Receipt> decryptReceiptResponse(JSONObject response, PublicKey publicKey)
			throws ParseException, IOException, GeneralSecurityException, JSONException {
		// A missing "purchases" array throws, while an empty one yields an empty list.
		JSONArray purchases = new JSONObject(open(response, publicKey)).getJSONArray("purchases");
		SimpleDateFormat format = dateFormat();
		List<Receipt> receipts = new ArrayList<Receipt>();
		for (int i = 0; i < purchases.length(); i++) {
			JSONObject purchase = purchases.getJSONObject(i);
			// One date that does not fit the pattern throws ParseException and discards the whole
			// list, not just that receipt.
			Date purchaseDate = format.parse(purchase.getString("purchaseDate"));
			Date generatedDate = format.parse(purchase.getString("generatedDate"));
			// The arguments follow the Receipt constructor's order. Only "gamer" is optional and
			// becomes "" when absent, and every other field throws JSONException if it is missing.
			receipts.add(new Receipt(purchase.getString("identifier"), purchase.getInt("priceInCents"), purchaseDate,
					generatedDate, purchase.optString("gamer"), purchase.getString("uuid"),
					purchase.getDouble("localPrice"), purchase.getString("currency")));
		}
		return receipts;
	}
}
