/*
 * Tests HardwareDetection.enableFeatures, which combines a developer info bundle with system
 * properties into a feature bundle that names the device and turns store redirects on or off.
 * forgetHardware clears the cached detection by reflection. ControllerInfoTest calls it as well,
 * because the detected value otherwise lasts for the process and properties set by a later test
 * would be ignored.
 */
package tv.zalvetra.console.internal.hardware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import tv.zalvetra.console.internal.hardware.HardwareDetection.DeviceHardware;

@RunWith(RobolectricTestRunner.class)
public class HardwareDetectionTest {

    /** The detected hardware is kept for the process; each test detects afresh. */
    public static void forgetHardware() throws Exception {
        // getDeclaredField finds the private field, setAccessible lifts the access check, and
        // set(null, null) writes null to it, since a static field needs no instance.
        Field current = DeviceHardware.class.getDeclaredField("currentHardware");
        current.setAccessible(true);
        current.set(null, null);
    }

    /** forgetHardware for callers that declare no exception. */
    public static void forgetHardwareQuietly() {
        // Wraps the checked reflection exceptions in an unchecked IllegalStateException, so code
        // that declares no exceptions can still call forgetHardware.
        try {
            forgetHardware();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        forgetHardware();
    }

    @Test
    public void deviceFeaturesAndProductListComeFromTheDetectedHardware() {
        // "cardhu" with hardware version "1" is expected to give the enum OUYA, the name "OUYA
        // 1.1" and supported set to true.
        ShadowSystemProperties.override("ro.product.device", "cardhu");
        ShadowSystemProperties.override("ro.boot.hardware_version", "1");
        Bundle developerInfo = new Bundle();
        developerInfo.putStringArray("tv.zalvetra.product_id_list", new String[] {"sword", "shield"});
        developerInfo.putString("com.de.aligame.app_id", "ali");
        developerInfo.putString("com.de.aligame.app_secret", "secret");

        Bundle features = HardwareDetection.enableFeatures(developerInfo, false);

        assertEquals("OUYA", features.getString("tv.zalvetra.actual_device_enum"));
        assertEquals("OUYA 1.1", features.getString("tv.zalvetra.actual_device_name"));
        assertTrue(features.getBoolean("tv.zalvetra.actual_device_supported"));
        // The product id list is expected to come through unchanged, in the same order.
        assertArrayEquals(new String[] {"sword", "shield"}, features.getStringArray("tv.zalvetra.product_id_list"));
        // Not a YunOS device: no Alibaba redirect, whatever keys the bundle has.
        assertFalse(features.containsKey("tv.zalvetra.enable_alibaba_store_redirect"));

        // No forgetHardware call comes before this, yet the assertions below expect the redirect.
        // When it is on, the app secret from the bundle is copied to
        // tv.zalvetra.alibaba_app_secret.
        ShadowSystemProperties.override("ro.yunos.hardware", "yunos");
        features = HardwareDetection.enableFeatures(developerInfo, false);
        assertTrue(features.getBoolean("tv.zalvetra.enable_alibaba_store_redirect"));
        assertEquals("secret", features.getString("tv.zalvetra.alibaba_app_secret"));
    }

    @Test
    public void preferredDeviceEnumPicksXiaomiAndItsRedirectNeedsBothKeys() {
        Bundle developerInfo = new Bundle();
        // The preferred enum replaces detection. With only the app id present, the Xiaomi redirect
        // key is left out of the result entirely.
        developerInfo.putString("tv.zalvetra.preferred_device_enum", "XIAOMI");
        developerInfo.putString("com.xiaomi.app_id", "id");

        Bundle features = HardwareDetection.enableFeatures(developerInfo, false);
        assertEquals("XIAOMI", features.getString("tv.zalvetra.actual_device_enum"));
        assertEquals("Xiaomi", features.getString("tv.zalvetra.actual_device_name"));
        assertFalse(features.containsKey("tv.zalvetra.enable_xiaomi_store_redirect"));

        // Once the app key is added, both keys are present, so the redirect turns on and the key
        // is copied to tv.zalvetra.xiaomi_app_key.
        developerInfo.putString("com.xiaomi.app_key", "key");
        features = HardwareDetection.enableFeatures(developerInfo, false);
        assertTrue(features.getBoolean("tv.zalvetra.enable_xiaomi_store_redirect"));
        assertEquals("key", features.getString("tv.zalvetra.xiaomi_app_key"));

        // An unknown preference is ignored: the detected hardware stays.
        developerInfo.putString("tv.zalvetra.preferred_device_enum", "TOASTER");
        // No device property was set in this test, and setUp cleared the cache, so the unknown
        // preference leaves the enum at UNKNOWN.
        assertEquals("UNKNOWN", HardwareDetection.enableFeatures(developerInfo, false)
                .getString("tv.zalvetra.actual_device_enum"));
    }
}
