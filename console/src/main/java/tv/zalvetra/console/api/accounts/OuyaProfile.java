/*
 * Holds one user's profile (internal id, username, founder and guest flags) and moves it between
 * processes either as a Bundle or as a Parcel. The Bundle constructor and toBundle go through the
 * KEY_ constants. writeToParcel and the static createFromParcel must agree on field order: version
 * int, two strings, then two flag bytes. CREATOR builds an empty profile and fills it through that
 * static helper.
 */
package tv.zalvetra.console.api.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class OuyaProfile implements Parcelable {
	
	public static final String KEY_INTERNAL_ID = "internalid";
	public static final String KEY_USERNAME = "username";
	public static final String KEY_FOUNDER = "founder";
	public static final String KEY_GUEST = "guest";
	
	/**
	 * Read only by the Bundle constructor, which falls back to 1 when the key is absent.
	 */
	public static final String KEY_PARCEL_VERSION = "parcelVersion";
	
	/**
	 * Leaves every field at its default so CREATOR can fill the object from a Parcel.
	 */
	protected OuyaProfile() {
		
	}

	/**
	 * Missing keys give null strings and false flags.
	 */
	public OuyaProfile(Bundle values) {
		this.parcelVersion = values.getInt(KEY_PARCEL_VERSION, 1);
		this.internalId = values.getString(KEY_INTERNAL_ID);
		this.username = values.getString(KEY_USERNAME);
		this.founder = values.getBoolean(KEY_FOUNDER, false);
		this.guest = values.getBoolean(KEY_GUEST, false);
	}
	
	/**
	 * Written first by writeToParcel and read back first by createFromParcel.
	 */
	private int parcelVersion = 1;
	public void setParcelVersion(int parcelVersion) {
		this.parcelVersion = parcelVersion;
	}
	
	private String internalId;
	
	private String username;
	public String getUsername() {
		return username;
	}
	
	private boolean founder;
	public boolean isFounder() {
		return founder;
	}
	
	private boolean guest;
	public boolean isGuest() {
		return guest;
	}

	public String getInternalID() {
		return internalId;
	}

	public Bundle toBundle() {
		Bundle b = new Bundle();
		b.putString(KEY_INTERNAL_ID, this.internalId);
		b.putString(KEY_USERNAME, this.username);
		b.putBoolean(KEY_FOUNDER, this.founder);
		b.putBoolean(KEY_GUEST, this.guest);
		return b;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
	    out.writeInt(parcelVersion);
	    out.writeString(internalId);
	    out.writeString(username);
	    // Booleans travel as one byte, 1 for true and 0 for false; the reader treats any non-zero
	    // byte as true.
	    out.writeByte((byte) (founder ? 1 : 0));
	    out.writeByte((byte) (guest ? 1 : 0));
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes, since a mismatch would shift every later
	 * field. It fills an existing instance, which lets CREATOR start from the protected empty
	 * constructor.
	 */
	protected static void createFromParcel(Parcel parcel, OuyaProfile value) {
		value.parcelVersion = parcel.readInt();
	    value.internalId = parcel.readString();
	    value.username = parcel.readString();
	    value.founder = parcel.readByte() != 0;
	    value.guest = parcel.readByte() != 0;
	}
	
    public static final Parcelable.Creator<OuyaProfile> CREATOR =
    		new Parcelable.Creator<OuyaProfile>() {

				@Override
				public OuyaProfile[] newArray(int size) {
					return new OuyaProfile[size];
				}

				@Override
				public OuyaProfile createFromParcel(Parcel source) {
					OuyaProfile ouyaProfile = new OuyaProfile();
					OuyaProfile.createFromParcel(source, ouyaProfile);
					return ouyaProfile;
				}
	};
}
