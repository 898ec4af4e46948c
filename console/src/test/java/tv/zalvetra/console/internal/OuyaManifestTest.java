/*
 * Checks that OuyaManifest reads keys, strings and supported devices from the app's assets, and
 * how it behaves when there is no manifest. A ContextWrapper swaps in the system AssetManager,
 * which lacks the app's manifest asset, so the keys come back empty and getSupportedDevices gives
 * null. With the app's own assets, the manifest has three keys, values come back as strings, and
 * an absent key gives null.
 */
package tv.zalvetra.console.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OuyaManifestTest {

    @Test
    public void manifestIsReadFromAssetsAndMissingFileGivesNoKeys() {
        Application app = RuntimeEnvironment.getApplication();
        ContextWrapper withoutManifest = new ContextWrapper(app) {
            @Override
            public AssetManager getAssets() {
                // The system assets stand for a context whose assets hold no manifest file.
                return Resources.getSystem().getAssets();
            }
        };
        assertTrue(OuyaManifest.getManifestKeys(withoutManifest).isEmpty());
        assertNull(OuyaManifest.getSupportedDevices(withoutManifest));

        assertEquals(new HashSet<String>(Arrays.asList("name", "version", "supportedDevices")),
                OuyaManifest.getManifestKeys(app));
        assertEquals("Moon Game", OuyaManifest.getManifestString(app, "name"));
        // The version value comes back as the string "7".
        assertEquals("7", OuyaManifest.getManifestString(app, "version"));
        assertNull(OuyaManifest.getManifestString(app, "missing"));
        // Unlike the context without a manifest, this returns a SupportedDevices whose contains
        // answers per device name.
        SupportedDevices devices = OuyaManifest.getSupportedDevices(app);
        assertTrue(devices.contains("OUYA"));
        assertFalse(devices.contains("XIAOMI"));
    }
}
