/*
 * Checks under Robolectric that ControllerInfo picks button images, button names and remapping
 * data from the "ro.product.device" system property, the default locale and a file path given in
 * another property. Detected hardware stays cached for the process. Each test therefore clears it
 * through HardwareDetectionTest.forgetHardware before it sets a new property. The starting locale
 * is saved when the test instance is made and put back after every test, because Locale.setDefault
 * changes it for the whole JVM.
 */
package tv.zalvetra.console.internal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.os.Bundle;

import java.io.File;
import java.io.FileWriter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class ControllerInfoTest {
    /**
     * Captured when the instance is created, before any test body runs, so restoreLocale can put
     * the original default back.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        // Without this, hardware detected in an earlier test would stay cached, and the property
        // overrides below would not change the result.
        HardwareDetectionTest.forgetHardware();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * The bundle maps each key code, written as a decimal string such as "96", to a resource id.
     * This turns that id back into its entry name so the assertions can compare readable names
     * like "buttons_ouya_o".
     */
    private static String imageName(Bundle images, int keyCode) {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        return resources.getResourceEntryName(images.getInt(String.valueOf(keyCode)));
    }

    @Test
    public void buttonImagesAndNamesFollowTheDeviceAndLocale() throws Exception {
        Locale.setDefault(Locale.ENGLISH);
        // No device property is set yet, so the cleared detection falls back to the OUYA image set
        // that the next lines expect.
        Bundle images = ControllerInfo.getButtonImagesForDevice();
        assertEquals("buttons_ouya_o", imageName(images, 96));
        assertEquals("O", images.getString("96_name"));
        assertEquals("buttons_ouya_home", imageName(images, 82));
        assertEquals("Menu", images.getString("82_name"));
        assertEquals("buttons_ouya_dpad_left", imageName(images, 21));

        // The cache must be cleared before the device changes, or the second
        // getButtonImagesForDevice call would reuse the first result.
        HardwareDetectionTest.forgetHardware();
        ShadowSystemProperties.override("ro.product.device", "pearlyn");
        Locale.setDefault(Locale.FRANCE);
        images = ControllerInfo.getButtonImagesForDevice();
        assertEquals("buttons_forge_back", imageName(images, 4));
        assertEquals("Retour", images.getString("4_name"));
        // Button names sit beside the images under "<code>_name", so "4_name" holds the text for
        // key 4 in the current locale.
        assertEquals("buttons_forge_power", imageName(images, 110));
        // No French string for A: the English one is used.
        assertEquals("A", images.getString("96_name"));
    }

    @Test
    public void remappingInfoComesFromTheDeviceProfileOrTheFallback() throws Exception {
        // The "mojo" profile is expected to have alias "M.O.J.O." and six controller entries, with
        // id 79 first and id 8 last, and no fallback key.
        ShadowSystemProperties.override("ro.product.device", "mojo");
        JSONObject mojo = ControllerInfo.getRemappingInfo();
        assertEquals("M.O.J.O.", mojo.getJSONArray("alias").getJSONObject(0).getString("name"));
        assertFalse(mojo.has("fallback"));
        JSONArray controllers = mojo.getJSONArray("controller");
        assertEquals(6, controllers.length());
        assertEquals(79, controllers.getJSONObject(0).getInt("id"));
        assertEquals(8, controllers.getJSONObject(5).getInt("id"));

        HardwareDetectionTest.forgetHardware();
        // A device name with no profile gets the OUYA profile, with twelve controller entries and
        // fallback set to true.
        ShadowSystemProperties.override("ro.product.device", "unknown-box");
        JSONObject fallback = ControllerInfo.getRemappingInfo();
        assertEquals("OUYA", fallback.getJSONArray("alias").getJSONObject(0).getString("name"));
        assertTrue(fallback.getBoolean("fallback"));
        assertEquals(12, fallback.getJSONArray("controller").length());
    }

    @Test
    public void overrideFileNamedInPrefsReplacesTheProfiles() throws Exception {
        // The temp file holds a minimal profile with one alias and one controller, so its contents
        // are easy to tell from any built-in profile.
        File file = File.createTempFile("remap", ".json");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("{\"alias\": [{\"name\": \"Custom\"}],\n \"controller\": [{\"id\": 1}]}");
        }
        // The property holds the file's path. The result must carry the file's alias and
        // controller list plus an "overridden" flag set to true.
        ShadowSystemProperties.override("tv.zalvetra.input_remapping_json_file", file.getPath());

        JSONObject info = ControllerInfo.getRemappingInfo();
        assertEquals("Custom", info.getJSONArray("alias").getJSONObject(0).getString("name"));
        assertEquals(1, info.getJSONArray("controller").length());
        assertTrue(info.getBoolean("overridden"));
        file.delete();
    }
}
