/*
 * Reads the JSON manifest asset and caches the parsed object in static fields. Keys, strings and
 * the supported-devices list are all served from that cached object. Every public getter calls
 * ensureLoaded first. A missing, unreadable or malformed asset leaves an empty object, so getters
 * return an empty set or null instead of throwing.
 */
package tv.zalvetra.console.internal;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OuyaManifest {

    private static JSONObject manifest;
    private static boolean loaded = false;

    private static void ensureLoaded(Context context) {
        // Only a successful read sets loaded, so after a failure the asset is opened and parsed
        // again on the next call.
        if (loaded) {
            return;
        }

        try {
            manifest = readManifest(context);
            loaded = true;
        } catch (FileNotFoundException e) {
            manifest = new JSONObject();
        } catch (IOException e) {
            Log.w("OuyaManifest", "Error reading OUYA manifest: " + e.getMessage());
            manifest = new JSONObject();
        } catch (JSONException e) {
            Log.w("OuyaManifest", "Error parsing OUYA manifest: " + e.getMessage());
            manifest = new JSONObject();
        }
    }

    public static Set<String> getManifestKeys(Context context) {
        ensureLoaded(context);
        Iterator<?> keys = manifest.keys();
        // A new set is built each call, so callers can change it without touching the cached
        // manifest.
        Set<String> result = new HashSet<String>();
        while (keys.hasNext()) {
            result.add((String) keys.next());
        }
        return result;
    }

    public static String getManifestString(Context context, String key) {
        ensureLoaded(context);
        String result = null;
        try {
            // getString throws when the key is absent, and that case becomes a null result.
            result = manifest.getString(key);
        } catch (JSONException e) {
            // Do nothing; fall through to return null
        }

        return result;
    }

    public static SupportedDevices getSupportedDevices(Context context) {
        ensureLoaded(context);
        SupportedDevices result = null;

        try {
            // A missing or non-array supportedDevices entry, or any JSONException raised while
            // parsing it, yields null.
            result = SupportedDevices.parse(manifest.getJSONArray("supportedDevices"));
        } catch (JSONException e) {
        }

        return result;
    }

    private static JSONObject readManifest(Context context) throws IOException, JSONException {
        InputStream inStream = null;
        String line = null;

        try {
            inStream = context.getAssets().open("_ouya_manifest.json");
            BufferedReader bufRead = new BufferedReader(new InputStreamReader(inStream));
            StringBuilder manifestString = new StringBuilder();
            while ((line = bufRead.readLine()) != null) {
                // Lines are rejoined with newlines, so the text handed to the JSON parser keeps
                // its line breaks.
                manifestString.append(line).append("\n");
            }
            return new JSONObject(manifestString.toString());
        } finally {
            if (inStream != null) {
                inStream.close();
            }
        }
    }
}
