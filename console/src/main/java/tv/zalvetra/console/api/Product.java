/*
 * Holds one store product's identity, prices and type, formats its local price for display, and
 * flattens itself into a Parcel and back. writeToParcel and CREATOR must handle the same ten
 * fields in the same order.
 */
package tv.zalvetra.console.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.NumberFormat;
import java.util.Currency;

/**
 * A product in the store. Lists of products cross the Binder, so it is Parcelable.
 */
public class Product implements Parcelable {
	/**
	 * Type crosses the parcel by constant name, so renaming a constant makes Type.valueOf throw
	 * IllegalArgumentException for parcels that still carry the old name.
	 */
	public enum Type {
		UNKNOWN,
		CONSUMABLE,
		ENTITLEMENT,
		SUBSCRIPTION
	}

	private String identifier;
	private String name;
	private int priceInCents;
	private double localPrice;
	private String currencyCode;
	private double originalPrice;
	private double percentOff;
	private String description;
	private String developerName;
	private Type type;

	public Product(String identifier, String name, int priceInCents, double localPrice, String currencyCode,
			double originalPrice, double percentOff, String description, String developerName, Type type) {
		this.identifier = identifier;
		this.name = name;
		this.priceInCents = priceInCents;
		this.localPrice = localPrice;
		this.currencyCode = currencyCode;
		this.originalPrice = originalPrice;
		this.percentOff = percentOff;
		this.description = description;
		this.developerName = developerName;
		this.type = type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getName() {
		return name;
	}

	public double getLocalPrice() {
		return localPrice;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * The local price in its currency, e.g. "$0.99"; a code that names no currency gives the bare
	 * amount with two decimals.
	 */
	public String getFormattedPrice() {
		try {
			// The currency instance follows the default locale for symbol placement and
			// separators. For example, "EUR" with 0.99 under Locale.US gives "€0.99".
			NumberFormat format = NumberFormat.getCurrencyInstance();
			// Currency.getInstance throws IllegalArgumentException for an unknown code and
			// NullPointerException for null. Both are RuntimeExceptions, so the catch below
			// handles them.
			format.setCurrency(Currency.getInstance(currencyCode));
			return format.format(localPrice);
		} catch (RuntimeException e) {
			// With no locale given, String.format uses the default locale, so the decimal
			// separator may be a comma.
			return String.format("%.2f", localPrice);
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order must match CREATOR. The type travels by name.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(identifier);
		dest.writeString(name);
		dest.writeInt(priceInCents);
		dest.writeDouble(localPrice);
		dest.writeString(currencyCode);
		dest.writeDouble(originalPrice);
		dest.writeDouble(percentOff);
		dest.writeString(description);
		dest.writeString(developerName);
		dest.writeString(type.name());
	}

	public static final Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {
		@Override
		public Product createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the reads run in the same order as the
			// writes in writeToParcel.
			return new Product(in.readString(), in.readString(), in.readInt(), in.readDouble(), in.readString(),
					in.readDouble(), in.readDouble(), in.readString(), in.readString(), Type.valueOf(in.readString()));
		}

		@Override
		public Product[] newArray(int size) {
			return new Product[size];
		}
	};
}
