/*
 * Holds one purchase as immutable fields filled by the receipt parsers and exposes only the
 * product identifier and the purchase date.
 */
package tv.zalvetra.console.api;

import java.util.Date;

/**
 * A purchase the gamer has made.
 */
public class Receipt {
	private final String identifier;
	private final int priceInCents;
	/**
	 * This can be null when the source omits the date. The getter returns this Date object itself,
	 * so a caller that changes it changes the receipt.
	 */
	private final Date purchaseDate;
	private final Date generatedDate;
	private final String gamer;
	private final String uuid;
	private final double localPrice;
	private final String currency;

	public Receipt(String identifier, int priceInCents, Date purchaseDate, Date generatedDate, String gamer,
			String uuid, double localPrice, String currency) {
		this.identifier = identifier;
		this.priceInCents = priceInCents;
		this.purchaseDate = purchaseDate;
		this.generatedDate = generatedDate;
		this.gamer = gamer;
		this.uuid = uuid;
		this.localPrice = localPrice;
		this.currency = currency;
	}

	/**
	 * The product identifier.
	 */
	public String getIdentifier() {
		return identifier;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}
}
