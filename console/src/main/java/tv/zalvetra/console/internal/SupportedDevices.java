/*
 * Holds the set of device names read from a JSON array and answers membership checks on it.
 */
package tv.zalvetra.console.internal;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The device names a game's manifest lists under "supportedDevices".
 */
public class SupportedDevices {

    /**
     * A HashSet, so duplicate names in the array collapse to one entry and order is not kept.
     */
    private final Set<String> devices = new HashSet<String>();

    /**
     * An empty array gives an empty set, for which contains is false for every name.
     */
    public static SupportedDevices parse(JSONArray array) throws JSONException {
        SupportedDevices result = new SupportedDevices();
        for (int i = 0; i < array.length(); i++) {
            result.devices.add(array.getString(i));
        }
        return result;
    }

    public boolean contains(String device) {
        return devices.contains(device);
    }
}
