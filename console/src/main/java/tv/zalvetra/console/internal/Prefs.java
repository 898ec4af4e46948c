package tv.zalvetra.console.internal;

import java.util.Locale;

/**
 * Settings read without a Context: each key is the system property "tv.zalvetra." plus the key's
 * name in lower case, e.g. tv.zalvetra.input_remapping_json_file.
 */
public class Prefs {
    public enum PrefKey {
        INPUT_REMAPPING_JSON_FILE
    }

    public static String get(PrefKey key, String def) {
        return SystemSettingsBridge.getSystemProperty("tv.zalvetra." + key.name().toLowerCase(Locale.US), def);
    }
}
