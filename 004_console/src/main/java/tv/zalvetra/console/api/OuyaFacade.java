package tv.zalvetra.console.api;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Entry point of the store: device kinds and the framework check.
 */
public class OuyaFacade {
	public enum DeviceEnum {
		UNKNOWN, OUYA, MOJO, XIAOMI, ALIBABA, RAZER_FORGE
	}

	/**
	 * True when the console framework's package is installed.
	 */
	public static boolean isOuyaFrameworkInstalled(Context context) {
		try {
			context.getPackageManager().getPackageInfo("tv.zalvetra", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
