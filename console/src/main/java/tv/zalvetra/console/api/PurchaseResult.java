package tv.zalvetra.console.api;

/**
 * The result of a purchase.
 */
public class PurchaseResult
{
	/**
	 * Set only in the constructor; there are no setters.
	 */
	private int resultCode;
	private String orderId;
	private String productIdentifier;

	/**
	 *  Instantiates a new instance of PurchaseResult
	 *
	 * @param resultCode        Used to indicate diagnostic results from the purchase process
	 * @param orderId           The order id of the purchased item
	 * @param productIdentifier The product identifier of the purchased item
	 */
	public PurchaseResult(int resultCode, String orderId, String productIdentifier)
	{
		this.resultCode = resultCode;
		this.orderId = orderId;
		this.productIdentifier = productIdentifier;
	}

	/**
	 * The order id of the purchased item
	 *
	 * @return the order id of the purchased item
	 */
	public String getOrderId()
	{
		return orderId;
	}

	/**
	 * The product purchase identifier
	 *
	 * @return the product purchase identifier
	 */
	public String getProductIdentifier()
	{
		return productIdentifier;
	}

	/**
	 * The purchase diagnostic code
	 *
	 * @return the purchase diagnostic code
	 */
	public int getDiagnosticResultCode()
	{
		return resultCode;
	}

	/**
	 * Retrieves the properties of this object as a JSON object
	 *
	 * @return the properties of this object as a JSON object
	 */
	public String toJSON()
	{
		// Nests the fields under the runtime class name, so a subclass gets its own key. For
		// example, result code 0 gives "resultCode" : 0 inside the object. Values go in unescaped,
		// and a null id prints as "null" in quotes.
		return String.format(
				"{ \"%s\" : { \"productIdentifier\" : \"%s\", \"orderId\" : \"%s\", \"resultCode\" : %d } }",
				getClass().getName(),
				productIdentifier,
				orderId,
				resultCode);
	}
}
