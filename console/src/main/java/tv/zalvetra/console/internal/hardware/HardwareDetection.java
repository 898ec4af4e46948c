/*
 * Works out which known device the code is running on by reading system properties, and packs that
 * result into a new Bundle, along with store credentials copied from a caller's Bundle.
 * getCurrentHardware scores each DeviceHardware constant by how many of its PropertyMatchers
 * match. It caches the winner in a static field, so the first call fixes the answer for the
 * process. getMatchingHardware lets a requested DeviceEnum replace the detected hardware, and
 * enableFeatures uses it when the input Bundle names a preferred device. YunOS detection combines
 * a reflective Android property read with checks on the JVM name and a Java system property.
 */
package tv.zalvetra.console.internal.hardware;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Method;

import tv.zalvetra.console.api.OuyaFacade.DeviceEnum;
import tv.zalvetra.console.internal.SystemSettingsBridge;

public class HardwareDetection {

	public enum DeviceHardware {
		/**
		 * UNKNOWN's matcher has no expected values, so it never matches and scores zero. It is
		 * reached only as the starting fallback in getCurrentHardware.
		 */
		UNKNOWN("Unknown", new DeviceNameMatcher(), true, false, DeviceEnum.UNKNOWN),
		OUYA("OUYA", new DeviceNameMatcher("cardhu", "ouya_1_1"), true, true, DeviceEnum.OUYA),
		MOJO("M.O.J.O.", new DeviceNameMatcher("mojo"), true, true, DeviceEnum.MOJO),
		VIDAA("VIDAA", new DeviceNameMatcher("g18ref"), true, false, DeviceEnum.UNKNOWN),
		ENJOY_TV("Enjoy TV", new DeviceNameMatcher("stvmx"), true, true, DeviceEnum.UNKNOWN),
		/**
		 * NUVOLA and RELIANCE both accept device "adf". On an "adf" device without brand
		 * "Reliance", each scores 1 and the earlier NUVOLA keeps the tie. With brand "Reliance",
		 * RELIANCE scores 2 and wins.
		 */
		NUVOLA("Nuvola NP-1", new DeviceNameMatcher("nuvola", "adf"), true, true, DeviceEnum.UNKNOWN),
		XIAOMI("Xiaomi", new DeviceNameMatcher("braveheart", "entrapment", "dredd"), false, true, DeviceEnum.XIAOMI),
		BAIDU("Baidu", new PropertyMatcher("ro.product.model", "B-300", "B-303"), true, true, DeviceEnum.UNKNOWN),
		TMALL_MAGICBOX("MagicBox", new DeviceNameMatcher("MagicBox1s_Pro", "MagicBox2"), true, true, DeviceEnum.ALIBABA),
		FUN_BOX("FunBox", new DeviceNameMatcher("macallan"), true, true, DeviceEnum.UNKNOWN),
		RELIANCE("Reliance", new PropertyMatcher[] {
			new DeviceNameMatcher("adf"),
			new PropertyMatcher("ro.product.brand", "Reliance")
		}, true, true, DeviceEnum.UNKNOWN),
		EMTEC("Play Cube GEM Box ", new DeviceNameMatcher("m201"), true, true, DeviceEnum.UNKNOWN),
		RAZER_FORGE("Razer Forge", new DeviceNameMatcher("pearlyn"), true, true, DeviceEnum.RAZER_FORGE);

		private final String visibleName;
		private final PropertyMatcher[] properties;
		private final boolean usesOuyaStore;
		private final boolean supported;
		private final DeviceEnum sdkDevice;

		/**
		 * Filled on the first getCurrentHardware call; later calls return the same constant
		 * without re-reading properties.
		 */
		private static DeviceHardware currentHardware = null;
		public static DeviceHardware getCurrentHardware() {
			if (currentHardware==null) {
				currentHardware = UNKNOWN;
				int matchCount = 0;
				for (DeviceHardware hardware : values()) {
					int curCount = 0;
					for (PropertyMatcher property : hardware.properties) {
						if (property.matches()) {
							curCount++;
						}
					}
					// The comparison is strict, so on a tie the constant declared earlier stays
					// chosen. Reordering the constants can change the detected hardware.
					if (curCount > matchCount) {
						matchCount = curCount;
						currentHardware = hardware;
					}
				}
			}
			return currentHardware;
		}

		/**
		 * Single-matcher form; it wraps the matcher in a one-element array so scoring always
		 * iterates an array.
		 */
		DeviceHardware(String visibleName, PropertyMatcher property, boolean usesOuyaStore, boolean supported, DeviceEnum sdkDevice) {
			this(visibleName, new PropertyMatcher[] {property}, usesOuyaStore, supported, sdkDevice);
		}

		DeviceHardware(String visibleName, PropertyMatcher[] properties, boolean usesOuyaStore, boolean supported, DeviceEnum sdkDevice) {
			this.visibleName = visibleName;
			this.usesOuyaStore = usesOuyaStore;
			this.properties = properties;
			this.sdkDevice = sdkDevice;
			this.supported = supported;
		}

		/**
		 * For OUYA, ro.boot.hardware_version "0" gives "OUYA 1.0" and "1" gives "OUYA 1.1"; any
		 * other value leaves "OUYA". UNKNOWN reports Build.MODEL instead of its fixed name.
		 */
		public String getVisibleName() {
			String returnValue = visibleName;
			if (this == OUYA) {
				String strHardwareVersion = SystemSettingsBridge.getSystemProperty("ro.boot.hardware_version", "");
				if (strHardwareVersion.equals("0")) {
					returnValue += " 1.0";
				} else if (strHardwareVersion.equals("1")) {
					returnValue += " 1.1";
				}
			} else if (this == UNKNOWN) {
				returnValue = Build.MODEL;
			}
			return returnValue;
		}

		public boolean getUsesOuyaStore() {
			return usesOuyaStore;
		}

		public boolean getSupported() {
			return supported;
		}

		public DeviceEnum getSdkDevice() {
			return sdkDevice;
		}
	}

	/**
	 * Keeps the detected hardware when it already maps to the requested enum, so the real device
	 * name survives. Otherwise it takes the first constant mapped to that enum, replaced by a
	 * later supported one if that first one is unsupported. Example: a request for UNKNOWN on a
	 * Xiaomi box starts from UNKNOWN (unsupported), skips VIDAA (unsupported), and settles on
	 * ENJOY_TV. If no constant maps to the enum, UNKNOWN is returned.
	 */
	public static DeviceHardware getMatchingHardware(DeviceEnum device) {
		DeviceHardware returnValue = DeviceHardware.getCurrentHardware();
		if (returnValue.getSdkDevice() != device) {
			returnValue = DeviceHardware.UNKNOWN;
			for (DeviceHardware hardware : DeviceHardware.values()) {
				if (hardware.getSdkDevice() == device) {
					if (returnValue.getSdkDevice() != device) {
						returnValue = hardware;
					} else if (!returnValue.getSupported() && hardware.getSupported()) {
						returnValue = hardware;
					}
				}
			}
		}
		return returnValue;
	}

	/**
	 * Matches when the named property equals any of the expected values. Null arguments are
	 * rejected at construction, and an empty value list never matches.
	 */
	private static class PropertyMatcher {
		private String propertyName;
		private String[] expectedValues;
		public PropertyMatcher(String propertyName, String... expectedValues) {
			if (propertyName == null) {
				throw new NullPointerException();
			}
			if (expectedValues == null) {
				throw new NullPointerException();
			}
			this.propertyName = propertyName;
			this.expectedValues = expectedValues;
		}

		public boolean matches() {
			boolean result = false;
			for (String expectedValue : expectedValues) {
				if (SystemSettingsBridge.getSystemProperty(propertyName, "").equals(expectedValue)) {
					result = true;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * Matcher fixed to the ro.product.device property.
	 */
	private static class DeviceNameMatcher extends PropertyMatcher {
		public DeviceNameMatcher(String... matchNames) {
			super("ro.product.device", matchNames);
		}
	}

	/**
	 * deverloperInfo must be non-null. An unrecognised preferred enum name is only logged, and the
	 * detected hardware is used instead.
	 */
	public static Bundle enableFeatures(Bundle deverloperInfo, boolean verbose) {
		Bundle returnValue = new Bundle();

		DeviceHardware deviceHardware = DeviceHardware.getCurrentHardware();
		if (deverloperInfo.containsKey("tv.zalvetra.preferred_device_enum")) {
			String preferredDeviceEnum = deverloperInfo.getString("tv.zalvetra.preferred_device_enum");
			try {
				DeviceEnum preferredDevice = DeviceEnum.valueOf(preferredDeviceEnum);
				deviceHardware = getMatchingHardware(preferredDevice);
			} catch(IllegalArgumentException e) {
				Log.i("HardwareDetection", "Unable to find requested hardware info.");
			}
		}
		// These three actual_* entries are written on every call, whatever branch follows.
		returnValue.putString("tv.zalvetra.actual_device_enum", deviceHardware.getSdkDevice().name());
		returnValue.putString("tv.zalvetra.actual_device_name", deviceHardware.getVisibleName());
		returnValue.putBoolean("tv.zalvetra.actual_device_supported", deviceHardware.getSupported());
		// Pass existing info through
		if (deviceHardware == DeviceHardware.XIAOMI) {
			String xiaomiAppId = deverloperInfo.getString("com.xiaomi.app_id", null);
			String xiaomiAppKey = deverloperInfo.getString("com.xiaomi.app_key", null);
			if (xiaomiAppId != null && xiaomiAppKey != null) {
				returnValue.putBoolean("tv.zalvetra.enable_xiaomi_store_redirect", true);
				returnValue.putString("tv.zalvetra.xiaomi_app_id", xiaomiAppId);
				returnValue.putString("tv.zalvetra.xiaomi_app_key", xiaomiAppKey);
			}
		} else if (isYunosSystem()) {
			String alibabaAppId = deverloperInfo.getString("com.de.aligame.app_id", null);
			String alibabaAppSecret = deverloperInfo.getString("com.de.aligame.app_secret", null);
			if (alibabaAppId != null && alibabaAppSecret != null) {
				returnValue.putBoolean("tv.zalvetra.enable_alibaba_store_redirect", true);
				returnValue.putString("tv.zalvetra.alibaba_app_id", alibabaAppId);
				returnValue.putString("tv.zalvetra.alibaba_app_secret", alibabaAppSecret);
				// Copied whenever id and secret are present, even if this value is absent and so
				// null.
				String alibabaNotificationUrl = deverloperInfo.getString("com.de.aligame.notification_url");
				returnValue.putString("tv.zalvetra.alibaba_notification_url", alibabaNotificationUrl);
			}
		}
		// The product id list is passed on only when it is present and non-empty.
		if (deverloperInfo.containsKey("tv.zalvetra.product_id_list")) {
			String[] productIdList = deverloperInfo.getStringArray("tv.zalvetra.product_id_list");
			if (productIdList != null && productIdList.length != 0) {
				returnValue.putStringArray("tv.zalvetra.product_id_list", productIdList);
			}
		}

		return returnValue;
	}

	private static boolean hasYunosSystemProperty() {
		// Check system properties
		try {
			// Reached through reflection. Any failure here counts as "not YunOS". An unset
			// property reads as an empty string.
			Class<?> c = Class.forName("android.os.SystemProperties");
			Method get = c.getDeclaredMethod("get", String.class);
			// YunOS is reported as soon as either property has a non-empty value.
			if (!TextUtils.isEmpty((String) get.invoke(c, "ro.yunos.product.chip"))) {
				return true;
			}
			if (!TextUtils.isEmpty((String) get.invoke(c, "ro.yunos.hardware"))) {
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Case-insensitive substring test on java.vm.name; a missing property counts as false.
	 */
	private static boolean isLemurJvm() {
		if (System.getProperty("java.vm.name") == null) {
			return false;
		}
		if (System.getProperty("java.vm.name").toLowerCase().contains("lemur")) {
			return true;
		}
		return false;
	}

	/**
	 * Reads ro.yunos.version through System.getProperty, not Android system properties. Any value,
	 * even an empty one, counts because only null is tested.
	 */
	private static boolean hasYunosVersionProperty() {
		if (isLemurJvm() || System.getProperty("ro.yunos.version") != null) {
			return true;
		}
		return false;
	}

	/**
	 * YunOS is reported if either check succeeds; the reflective check runs first.
	 */
	public static boolean isYunosSystem() {
		return hasYunosSystemProperty() || hasYunosVersionProperty();
	}
}
