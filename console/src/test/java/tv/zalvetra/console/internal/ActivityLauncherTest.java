/*
 * Checks that ActivityLauncher starts an Intent built from a JSON description, keeping its action,
 * data URI and MIME type. The assertions require both data and type to survive, although
 * Intent.setData and Intent.setType each clear the other.
 */
package tv.zalvetra.console.internal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

    @Test
    public void launchedIntentKeepsBothItsDataAndItsType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject json = new JSONObject("{\"versionCode\": 3, \"intent\": {\"action\": \"android.intent.action.VIEW\","
                + " \"data\": {\"uri\": \"content://moon/levels/1\", \"mimeDataType\": \"application/json\"}}}");

        new ActivityLauncher(app, json).launch(null);

        // Robolectric records started activities, and this returns the one ActivityLauncher
        // started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("content://moon/levels/1", started.getDataString());
        assertEquals("application/json", started.getType());
    }
}
