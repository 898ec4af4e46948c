package tv.zalvetra.console.internal;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads system properties through android.os.SystemProperties, which is not public API.
 */
public class SystemSettingsBridge {
    private static final Method systemGetMethod;
    static {
        // Left null when the class or method can't be found; every read then gives the default.
        Method m = null;
        try {
            m = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class, String.class);
        } catch (ClassNotFoundException e) {
            Log.e("SystemSettingsBridge", "Couldn't find SystemProperties class");
        } catch (NoSuchMethodException e) {
            Log.e("SystemSettingsBridge", "Couldn't find SystemProperties.get method");
        }
        systemGetMethod = m;
    }

    /**
     * The property's value, or def when it can't be read. Never null unless def is.
     */
    public static String getSystemProperty(String key, String def) {
        if (systemGetMethod != null) {
            try {
                String value = (String) systemGetMethod.invoke(null, key, def);
                if (value != null) {
                    return value;
                }
            } catch (Exception e) {
                Log.e("SystemSettingsBridge", "Couldn't invoke SystemProperties.get", e);
            }
        }
        return def;
    }
}
