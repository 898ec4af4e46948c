/*
 * Carries one achievement's definition and a player's progress on it across process boundaries as
 * a Parcel: points, value type, target and current values, hidden flag, owning package, completion
 * time and signature. Outside code cannot construct instances directly. CREATOR reads the fields
 * in the same order writeToParcel writes them and turns the value type's text back into the enum
 * through parseValueType. Unlock state is not stored on its own; it follows from whether
 * completedAt is set.
 */
package tv.zalvetra.console.api.achievements;

import android.os.Parcel;
import android.os.Parcelable;

public class OuyaAchievement implements Parcelable {
	
	public enum ValueType {
		Boolean,
		Integer,
		Time,
	};
	
	private int parcelVersion = 1;
	
	/**
	 * Package-private, so code outside the package gets instances only through CREATOR.
	 */
	OuyaAchievement() {
		
	}
	
	private String uuid;
	public String getUUID()  { return uuid; }
	
	private String name;
	public String getName() { return name; }

	private String description;
	public String getDescription() { return description; }

	private int points;
	public int getPoints() { return points; }

	private ValueType valueType;
	public ValueType getValueType() { return valueType; }
	
	private int targetValue;
	public int getTargetValue() { return targetValue; }
	
	private int currentValue;
	public int getCurrentValue() { return currentValue; }
	
	private String packageName;
	public String getPackageName() { return packageName; }
	
	/**
	 * Derived from completedAt rather than a stored flag, so a null completion time means locked.
	 */
	public boolean isUnlocked() { return completedAt != null; }
	
	private boolean hidden;
	public boolean isHidden() { return hidden; }
	
	private String completedAt;
	public String getCompletedAt() { return completedAt; }
	
	private String signature;
	public String getSignature() { return signature; }
	
	/**
	 * Comparison ignores case, so "TIME" and "Time" both give ValueType.Time; any other text
	 * leaves valueType unchanged.
	 */
	void parseValueType(String valueType) {
		if (valueType.equalsIgnoreCase("boolean")) {
			this.valueType = ValueType.Boolean;
		} else if (valueType.equalsIgnoreCase("integer")) {
			this.valueType = ValueType.Integer;
		} else if (valueType.equalsIgnoreCase("time")) {
			this.valueType = ValueType.Time;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.parcelVersion);
		dest.writeString(this.uuid);
		dest.writeString(this.name);
		dest.writeString(this.description);
		dest.writeInt(this.points);
		// Sent as the enum constant's name, such as "Integer", which parseValueType matches on the
		// reading side.
		dest.writeString(this.valueType.toString());
		dest.writeInt(this.targetValue);
		dest.writeInt(this.currentValue);
		dest.writeByte((byte) (this.hidden ? 1 : 0));
		dest.writeString(this.packageName);
		// The flag byte comes before completedAt, and the string is written even when null, so the
		// reader's positions stay aligned.
		dest.writeByte((byte) (this.completedAt != null ? 1 : 0));
		dest.writeString(this.completedAt);
		dest.writeString(signature);
	}
	
	public static Parcelable.Creator<OuyaAchievement> CREATOR =
	new Parcelable.Creator<OuyaAchievement>() {

		@Override
		public OuyaAchievement[] newArray(int size) {
			return new OuyaAchievement[size];
		}

		@Override
		public OuyaAchievement createFromParcel(Parcel source) {
			OuyaAchievement achievement = new OuyaAchievement();
			achievement.parcelVersion = source.readInt();
			achievement.uuid = source.readString();
			achievement.name = source.readString();
			achievement.description = source.readString();
			achievement.points = source.readInt();
			// Turns the name written by writeToParcel back into the enum.
			achievement.parseValueType(source.readString());
			achievement.targetValue = source.readInt();
			achievement.currentValue = source.readInt();
			achievement.hidden = source.readByte() != 0;
			achievement.packageName = source.readString();
			// completedAt is always written, but kept only when this flag byte is 1. Otherwise it
			// stays null and isUnlocked stays false.
			byte hasCompletedAt = source.readByte();
			String completedAt = source.readString();
			if (hasCompletedAt == 1) {
				achievement.completedAt = completedAt;
			}
			achievement.signature = source.readString();
			return achievement;
		}
	};
}
