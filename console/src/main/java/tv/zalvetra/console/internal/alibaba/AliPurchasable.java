/*
 * A Purchasable that also carries a product's local price, name, description and formatted price.
 * These are copied from a Product when constructed, and the object can be written to and rebuilt
 * from a Parcel.
 */
package tv.zalvetra.console.internal.alibaba;

import android.os.Parcel;
import android.os.Parcelable;

import tv.zalvetra.console.api.Product;
import tv.zalvetra.console.api.Purchasable;

public class AliPurchasable extends Purchasable
{
    private double price = 0.0;

	private String name;
    private String description;
    private String formattedPrice;

    /**
     * Rebuilds an instance with the private no-argument constructor, then fills it through
     * readFromParcel.
     */
    public static final Parcelable.Creator<AliPurchasable> CREATOR = new Parcelable.Creator<AliPurchasable>() {
        public AliPurchasable createFromParcel(Parcel in) {
        	AliPurchasable aliPurchasable = new AliPurchasable();
        	aliPurchasable.readFromParcel(in);
            return aliPurchasable;
        }

        public AliPurchasable[] newArray(int size) {
            return new AliPurchasable[size];
        }
    };

    public String getName()
    {
    	return name;
    }

    public double getLocalPrice()
    {
    	return price;
    }

    /**
     * Used only by CREATOR, before readFromParcel fills the fields.
     */
    private AliPurchasable()
    {
    	super();
    }

	public AliPurchasable(Product product, String generatedIdentifier)
    {
        // The superclass receives the product's identifier and the caller's generated identifier.
        super(product.getIdentifier(), generatedIdentifier);
        price = product.getLocalPrice();
        name = product.getName();
        description = product.getDescription();
        formattedPrice = product.getFormattedPrice();
    }
	
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match readFromParcel exactly: superclass fields first, then price,
		// name, description and formattedPrice. Reordering either side misreads every following
		// field.
		super.writeToParcel(dest, flags);
		dest.writeDouble(price);
        writeObjectStringToParcel(dest, name);
        writeObjectStringToParcel(dest, description);
        writeObjectStringToParcel(dest, formattedPrice);
    }

	@Override
	protected void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
        price = in.readDouble();
        name = readStringFromParcel(in);
        description = readStringFromParcel(in);
        formattedPrice = readStringFromParcel(in);
	}
}
