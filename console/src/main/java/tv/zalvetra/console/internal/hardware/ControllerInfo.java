/*
 * Builds two descriptions of the game controller for the detected hardware: a Bundle that maps key
 * codes and motion axes to button image ids and display names, and a JSON object describing
 * controller remapping. getButtonImagesForDevice picks a button map by hardware kind, whose
 * constructor fills an ordered entry list, then flattens it through putButton. getRemappingInfo
 * first tries an override JSON file named in preferences. When that yields nothing, it looks up a
 * device profile by the hardware's visible name and serializes it, with the controller mapping
 * files listed by id appended. The profile list is static, built once at class load and only read
 * afterwards.
 */
package tv.zalvetra.console.internal.hardware;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.zalvetra.console.internal.Prefs;
import tv.zalvetra.console.internal.resources.ControllerMappingFiles;
import tv.zalvetra.console.internal.resources.ResourceBundle;
import tv.zalvetra.console.internal.resources.StringIds.Button;
import tv.zalvetra.console.internal.util.IoUtil;

/**
 * Holds only static members and nested types; callers use the two public static methods and never
 * need an instance.
 */
public class ControllerInfo {

    private static final String TAG = "ControllerInfo";

    // Known device profiles, checked in this order when looking up a device by name
    private static final ArrayList<DeviceProfile> profiles;
    static {
        // Order matters to findProfile: an alias match ends the search at once, and the first
        // fallback profile seen is kept otherwise. Only the second entry is built with fallback
        // true, so it is what an unrecognised name resolves to.
        profiles = new ArrayList<DeviceProfile>();
        profiles.add(new BaiduProfile());
        profiles.add(new OuyaProfile());
        profiles.add(new XiaomiProfile());
        profiles.add(new MagicBoxProfile());
        profiles.add(new MojoProfile());
        profiles.add(new RelianceProfile());
        profiles.add(new RazerForgeProfile());
    }

    /**
     * An ordered list of entries that subclasses fill in their constructors. toBundle writes them
     * in insertion order, so if two entries shared a key code the later one would overwrite the
     * earlier in the Bundle.
     */
    private static class ButtonMap {
        protected final ArrayList<ButtonEntry> buttons = new ArrayList<ButtonEntry>();

        ButtonMap(int internalNative, int internalNative2) {
        }

        /**
         * Both overloads append without checking for duplicates; the three-argument form just
         * wraps its values in a ButtonEntry.
         */
        protected void addButton(ButtonEntry buttonEntry) {
            buttons.add(buttonEntry);
        }

        protected void addButton(int key, String button, Button name) {
            addButton(new ButtonEntry(key, button, name));
        }

        /**
         * Image ids and display names are looked up here, at call time, rather than when entries
         * are added. Each call builds a fresh Bundle, so callers can modify the result without
         * affecting later calls.
         */
        public Bundle toBundle() {
            Bundle b = new Bundle();
            ResourceBundle r = ResourceBundle.getBundle(null);
            for (ButtonEntry entry : buttons) {
                ControllerInfo.putButton(r, b, entry.getId(), entry.getButtonId(), entry.getButton());
            }
            return b;
        }
    }

    /**
     * Chosen by getButtonImagesForDevice for any hardware kind not named in its switch. For
     * example, KEYCODE_BUTTON_A (96) ends up as Bundle key "96", holding the code for
     * "buttons_ouya_o", and key "96_name", holding the buttons_o display string.
     */
    private static class DefaultButtonMap extends ButtonMap {
        DefaultButtonMap(int internalNative, int internalNative2) {
            super(internalNative, internalNative2);
            // Ouya Controller
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_ouya_o", Button.buttons_o);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_ouya_u", Button.buttons_u);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_ouya_y", Button.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_ouya_a", Button.buttons_a);

            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_ouya_l1", Button.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_ouya_r1", Button.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_ouya_l2", Button.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_ouya_r2", Button.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_ouya_l3", Button.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_ouya_r3", Button.buttons_r3);

            // Both axes of a stick point to the same image, so either axis finds a stick entry.
            addButton(MotionEvent.AXIS_Y, "buttons_ouya_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_X, "buttons_ouya_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_RZ, "buttons_ouya_r", Button.buttons_stick_r);
            addButton(MotionEvent.AXIS_Z, "buttons_ouya_r", Button.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_HOME, "buttons_ouya_home", Button.buttons_ouya_home);
            // Menu reuses the home image but keeps its own display name, so the two keys share a
            // picture but are labelled apart.
            addButton(KeyEvent.KEYCODE_MENU, "buttons_ouya_home", Button.buttons_ouya_menu);

            // The four directions and the centre press each get their own image, so the Bundle can
            // tell which d-pad part a key code belongs to.
            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_ouya_dpad_up", Button.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_ouya_dpad_down", Button.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_ouya_dpad_left", Button.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_ouya_dpad_right", Button.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_ouya_dpad", Button.buttons_dpad);
        }
    }

    /**
     * Serves two hardware kinds, BAIDU and XIAOMI. Face, home, start and select images are its
     * own, while shoulders, sticks and d-pad reuse the default image keys.
     */
    private static class XiaomiButtonMap extends ButtonMap {
        XiaomiButtonMap(int internalNative, int internalNative2) {
            super(internalNative, internalNative2);
            // Xiaomi Controller
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_xiaomi_a", Button.buttons_a);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_xiaomi_x", Button.buttons_x);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_xiaomi_y", Button.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_xiaomi_b", Button.buttons_b);

            addButton(KeyEvent.KEYCODE_HOME, "buttons_xiaomi_home", Button.buttons_home);
            // Menu and start map to the same image and name, so either key code shows as start.
            addButton(KeyEvent.KEYCODE_MENU, "buttons_xiaomi_start", Button.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_START, "buttons_xiaomi_start", Button.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_SELECT, "buttons_xiaomi_select", Button.buttons_select);

            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_ouya_l1", Button.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_ouya_r1", Button.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_ouya_l2", Button.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_ouya_r2", Button.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_ouya_l3", Button.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_ouya_r3", Button.buttons_r3);

            addButton(MotionEvent.AXIS_Y, "buttons_ouya_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_X, "buttons_ouya_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_RZ, "buttons_ouya_r", Button.buttons_stick_r);
            addButton(MotionEvent.AXIS_Z, "buttons_ouya_r", Button.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_ouya_dpad_up", Button.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_ouya_dpad_down", Button.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_ouya_dpad_left", Button.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_ouya_dpad_right", Button.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_ouya_dpad", Button.buttons_dpad);
        }
    }

    /**
     * Used only for MOJO hardware. Select is shown with the back image and name, and menu shares
     * start's entry.
     */
    private static class MojoButtonMap extends ButtonMap {
        MojoButtonMap(int internalNative, int internalNative2) {
            super(internalNative, internalNative2);
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_mojo_a", Button.buttons_a);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_mojo_x", Button.buttons_x);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_mojo_y", Button.buttons_y);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_mojo_b", Button.buttons_b);

            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_mojo_l1", Button.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_mojo_r1", Button.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_mojo_l2", Button.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_mojo_r2", Button.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_mojo_l3", Button.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_mojo_r3", Button.buttons_r3);

            addButton(KeyEvent.KEYCODE_HOME, "buttons_mojo_home", Button.buttons_home);
            addButton(KeyEvent.KEYCODE_MENU, "buttons_mojo_start", Button.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_START, "buttons_mojo_start", Button.buttons_start);
            addButton(KeyEvent.KEYCODE_BUTTON_SELECT, "buttons_mojo_back", Button.buttons_back);

            addButton(MotionEvent.AXIS_Y, "buttons_ouya_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_X, "buttons_ouya_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_RZ, "buttons_ouya_r", Button.buttons_stick_r);
            addButton(MotionEvent.AXIS_Z, "buttons_ouya_r", Button.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_ouya_dpad_up", Button.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_ouya_dpad_down", Button.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_ouya_dpad_left", Button.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_ouya_dpad_right", Button.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_ouya_dpad", Button.buttons_dpad);
        }
    }

    /**
     * Used only for RAZER_FORGE hardware and the only map here with every image key its own. It is
     * also the only one that registers KEYCODE_BACK and KEYCODE_BUTTON_MODE.
     */
    private static class ForgeButtonMap extends ButtonMap {
        ForgeButtonMap(int internalNative, int internalNative2) {
            super(internalNative, internalNative2);
            // Forge Controller
            addButton(KeyEvent.KEYCODE_BUTTON_A, "buttons_forge_a", Button.buttons_a);
            addButton(KeyEvent.KEYCODE_BUTTON_B, "buttons_forge_b", Button.buttons_b);
            addButton(KeyEvent.KEYCODE_BUTTON_X, "buttons_forge_x", Button.buttons_x);
            addButton(KeyEvent.KEYCODE_BUTTON_Y, "buttons_forge_y", Button.buttons_y);

            addButton(KeyEvent.KEYCODE_BUTTON_L1, "buttons_forge_l1", Button.buttons_l1);
            addButton(KeyEvent.KEYCODE_BUTTON_R1, "buttons_forge_r1", Button.buttons_r1);
            addButton(KeyEvent.KEYCODE_BUTTON_L2, "buttons_forge_l2", Button.buttons_l2);
            addButton(KeyEvent.KEYCODE_BUTTON_R2, "buttons_forge_r2", Button.buttons_r2);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBL, "buttons_forge_l3", Button.buttons_l3);
            addButton(KeyEvent.KEYCODE_BUTTON_THUMBR, "buttons_forge_r3", Button.buttons_r3);

            addButton(MotionEvent.AXIS_X, "buttons_forge_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_Y, "buttons_forge_l", Button.buttons_stick_l);
            addButton(MotionEvent.AXIS_Z, "buttons_forge_r", Button.buttons_stick_r);
            addButton(MotionEvent.AXIS_RZ, "buttons_forge_r", Button.buttons_stick_r);

            addButton(KeyEvent.KEYCODE_BACK, "buttons_forge_back", Button.buttons_back);

            addButton(KeyEvent.KEYCODE_HOME, "buttons_forge_home", Button.buttons_home);
            // Menu is given the home image and the home name, so it is indistinguishable from home
            // in the Bundle.
            addButton(KeyEvent.KEYCODE_MENU, "buttons_forge_home", Button.buttons_home);

            addButton(KeyEvent.KEYCODE_BUTTON_MODE, "buttons_forge_power", Button.buttons_power);
            // Select and start are shown as previous and next rather than under their own names.
            addButton(KeyEvent.KEYCODE_BUTTON_SELECT, "buttons_forge_previous", Button.buttons_previous);
            addButton(KeyEvent.KEYCODE_BUTTON_START, "buttons_forge_next", Button.buttons_next);

            addButton(KeyEvent.KEYCODE_DPAD_UP, "buttons_forge_dpad_up", Button.buttons_dpad_up);
            addButton(KeyEvent.KEYCODE_DPAD_DOWN, "buttons_forge_dpad_down", Button.buttons_dpad_down);
            addButton(KeyEvent.KEYCODE_DPAD_LEFT, "buttons_forge_dpad_left", Button.buttons_dpad_left);
            addButton(KeyEvent.KEYCODE_DPAD_RIGHT, "buttons_forge_dpad_right", Button.buttons_dpad_right);
            addButton(KeyEvent.KEYCODE_DPAD_CENTER, "buttons_forge_dpad", Button.buttons_dpad);
        }
    }

    /**
     * Describes one known device for the remapping JSON: the names it answers to, whether it may
     * serve as the default for unknown names, and the ids of the controller mapping files to
     * embed.
     */
    private static class DeviceProfile {
        private String[] aliases;
        private boolean fallback;
        private int[] controllerIds;

        DeviceProfile(String alias, boolean fallback, int[] controllerIds) {
            this(new String[]{alias}, fallback, controllerIds);
        }

        DeviceProfile(String[] aliases, boolean fallback, int[] controllerIds) {
            this.aliases = aliases;
            this.fallback = fallback;
            this.controllerIds = controllerIds;
        }

        /**
         * Exact, case-sensitive comparison against every alias. A null name matches nothing
         * because String.equals(null) is false; aliases themselves must be non-null.
         */
        boolean matchesAlias(String name) {
            for (String alias : aliases) {
                if (alias.equals(name)) return true;
            }
            return false;
        }

        boolean isFallback() {
            return fallback;
        }

        /**
         * Produces {"alias":[{"name":...},...], "fallback":true, "controller":[...]}, where the
         * fallback key is present only when the flag is set. A single-alias profile therefore
         * yields an alias array of one object.
         */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();

            JSONArray aliases = new JSONArray();
            for (String alias : this.aliases) {
                JSONObject aliasJson = new JSONObject();
                aliasJson.put("name", alias);
                aliases.put(aliasJson);
            }
            json.put("alias", aliases);

            if (isFallback()) json.put("fallback", true);

            addControllerMappings(json);

            return json;
        }

        /**
         * Does nothing when the object carries overridden true, the marker that loadOverrideJson
         * adds. Otherwise it appends to any existing controller array, or starts a new one, so
         * existing entries come first.
         */
        private void addControllerMappings(JSONObject json) {
            if (json == null) return;

            if (json.optBoolean("overridden", false)) {
                // don't append the controller mappings if overridden by the JSON
                return;
            }

            JSONArray controllers = json.optJSONArray("controller");
            if (controllers == null) {
                controllers = new JSONArray();
            }

            appendControllerMappings(controllers);

            // A failed put is logged, and the object is then returned without a controller array.
            try {
                json.put("controller", controllers);
            } catch (JSONException e) {
                Log.w(TAG, "JSONException: ", e);
            }
        }

        /**
         * Mappings are appended in controllerIds order. Ids whose file fails to parse are skipped,
         * so the array can be shorter than the id list.
         */
        private void appendControllerMappings(JSONArray controllers) {
            for (int controllerId : controllerIds) {
                JSONObject controller = loadControllerMapping(controllerId);
                if (controller == null) continue;

                controllers.put(controller);
            }
        }

        /**
         * Reads the whole stream as text and parses it as one JSON object. On a parse error it
         * logs the id and returns null; the finally block closes the stream on both paths.
         */
        private JSONObject loadControllerMapping(int controllerId) {
            InputStream stream = null;
            try {
                stream = ControllerMappingFiles.openMappingStream(controllerId);
                String json = IoUtil.readText(stream);
                return new JSONObject(json);
            } catch (JSONException e) {
                Log.w(TAG, "Error parsing controller mapping file " + controllerId, e);
            } finally {
                IoUtil.closeQuietly(stream);
            }
            return null;
        }
    }

    /**
     * An alias match wins and replaces any fallback already remembered. Otherwise the first
     * fallback profile is returned, and null only when no profile matches and none is a fallback.
     * Trace for an unknown name: the first profile neither matches nor is a fallback, the second
     * is remembered as fallback, later ones are skipped for fallback, and the second is returned.
     */
    private static DeviceProfile findProfile(String deviceName) {
        DeviceProfile fallbackDevice = null;
        for (DeviceProfile profile : profiles) {
            if (profile.matchesAlias(deviceName)) {
                fallbackDevice = profile;
                break;
            } else if (fallbackDevice == null && profile.isFallback()) {
                fallbackDevice = profile;
            }
        }

        return fallbackDevice;
    }

    /**
     * The two int arguments passed to every map constructor are -1. A new map is built on each
     * call, so nothing is cached between calls.
     */
    public static Bundle getButtonImagesForDevice() {
        HardwareDetection.DeviceHardware hardware = HardwareDetection.DeviceHardware.getCurrentHardware();
        ButtonMap buttonMap;
        switch (hardware) {
            case MOJO:
                buttonMap = new MojoButtonMap(-1, -1);
                break;
            case BAIDU:
            case XIAOMI:
                buttonMap = new XiaomiButtonMap(-1, -1);
                break;
            case RAZER_FORGE:
                buttonMap = new ForgeButtonMap(-1, -1);
                break;
            default:
                buttonMap = new DefaultButtonMap(-1, -1);
        }

        return buttonMap.toBundle();
    }

    // Stores the button id under the key code and the display name under "<key code>_name"
    private static void putButton(ResourceBundle r, Bundle b, int key, int value,
            Button resourceName) {
        // Key codes and axis constants share this one key space. With KEYCODE_DPAD_UP (19), the
        // Bundle gets int "19" and string "19_name". An axis number equal to a key code in the
        // same map would overwrite that key's entry.
        String controllerKey = String.valueOf(key);
        b.putInt(controllerKey, value);
        b.putString(controllerKey + "_name", r.getString(resourceName));
    }

    /**
     * Returns null when the preference is empty, or when the file cannot be opened or read.
     * FileNotFoundException is an IOException, so a missing file is logged here rather than
     * thrown.
     */
    private static JSONObject loadOverrideJson() {
        FileInputStream inputStream = null;
        String json = null;

        try {
            // An empty default means overriding is off unless the preference names a file.
            String filename = Prefs.get(Prefs.PrefKey.INPUT_REMAPPING_JSON_FILE, "");
            if ((filename != null) && !filename.isEmpty()) {
                Log.d(TAG, "Using override button remapping file: " + filename);
                inputStream = new FileInputStream(filename);
                json = IoUtil.readText(inputStream);
            }
        } catch (IOException e) {
            Log.e(TAG, "IOException: ", e);
        } finally {
            IoUtil.closeQuietly(inputStream);
        }

        JSONObject jsonObject = null;
        // json stays null when no file was named or reading failed, so no parse is attempted.
        if (json != null) {
            try {
                jsonObject = new JSONObject(json);
                // Marks the object so that addControllerMappings leaves it without built-in
                // mappings.
                jsonObject.put("overridden", true);
            } catch (JSONException e) {
                Log.w(TAG, "Error while parsing controller remap device info", e);
            }
        }
        return jsonObject;
    }

    /**
     * The result can be the override object unchanged apart from its marker, or a freshly built
     * profile object. Because the fallback profile is always in the list, findProfile returns
     * non-null here, so a null result comes from a failing toJson or from an override file that
     * parses to nothing.
     */
    public static JSONObject getRemappingInfo() {

        HardwareDetection.DeviceHardware device = HardwareDetection.DeviceHardware.getCurrentHardware();
        String actualDeviceName = device.getVisibleName();
        Log.d(TAG, "Actual device name: " + actualDeviceName);

        // An override file takes precedence over the built-in device profiles
        JSONObject jsonObject = loadOverrideJson();
        if (jsonObject == null) {
            final DeviceProfile fallbackDevice = findProfile(actualDeviceName);
            try {
                if (fallbackDevice != null) jsonObject = fallbackDevice.toJson();
            } catch (JSONException e) {
                Log.e(TAG, "JSONException: ", e);
            }
        }
        return jsonObject;
    }

    /**
     * id is a key code or axis constant. name is an image key, resolved to a code only when
     * getButtonId is called. button selects the display string.
     */
    private static class ButtonEntry {
        private Button button;
        private int id;
        private String name;

        ButtonEntry(int id, String name, Button button) {
            this.id = id;
            this.name = name;
            this.button = button;
        }

        public int getId() {
            return id;
        }

        public Button getButton() {
            return button;
        }

        /**
         * Resolved on every call instead of being stored, so toBundle always asks
         * ControllerMappingFiles for the current code.
         */
        public int getButtonId() {
            return ControllerMappingFiles.getButtonCode(name);
        }
    }

    /**
     * Each profile subclass fixes one alias, the fallback flag and its mapping file ids. The alias
     * must equal the hardware's visible name exactly to be chosen.
     */
    private static class XiaomiProfile extends DeviceProfile {
        XiaomiProfile() {
            super("Xiaomi", false, new int[]{27});
        }
    }

    private static class OuyaProfile extends DeviceProfile {
        OuyaProfile() {
            // The only profile with fallback true. Its twelve mapping ids are embedded in this
            // order whenever it is selected, including for unknown device names.
            super("OUYA", true, new int[]{61, 65, 19, 56, 40, 64, 38, 21, 2, 9, 25, 60});
        }
    }

    private static class BaiduProfile extends DeviceProfile {
        BaiduProfile() {
            super("Baidu", false, new int[]{74});
        }
    }

    private static class MojoProfile extends DeviceProfile {
        MojoProfile() {
            // Six mapping files are appended in the listed order when this alias matches.
            super("M.O.J.O.", false, new int[]{79, 14, 5, 23, 49, 8});
        }
    }

    private static class MagicBoxProfile extends DeviceProfile {
        MagicBoxProfile() {
            super("MagicBox", false, new int[]{3});
        }
    }

    private static class RazerForgeProfile extends DeviceProfile {
        RazerForgeProfile() {
            // Matches a single alias and embeds one mapping file; like every profile but the
            // second, it is never used as a fallback.
            super("Razer Forge", false, new int[]{30});
        }
    }

    private static class RelianceProfile extends DeviceProfile {
        RelianceProfile() {
            // Last in the list, so it is consulted only after every other alias has failed to
            // match.
            super("Reliance", false, new int[]{63});
        }
    }}
