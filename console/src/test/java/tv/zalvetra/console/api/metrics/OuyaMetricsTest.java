/*
 * Checks that OuyaMetrics delivers metrics to the metrics service in call order, both before the
 * connection is up and after it, and that a metric logged after shutdown is held until the next
 * init connects. The first two calls come before the main looper is idled, so they wait while the
 * binding completes; the third is logged once connected. Parameters show up in the service's
 * record as key:event{name=value}.
 */
package tv.zalvetra.console.api.metrics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.standin.Console;
import tv.zalvetra.standin.MetricsServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class OuyaMetricsTest {

    @Test
    public void metricsReachTheServiceInOrderAndQueueAfterShutdown() {
        Application app = RuntimeEnvironment.getApplication();
        MetricsServiceStandIn service = new MetricsServiceStandIn();
        Console.register(app, MetricsServiceStandIn.CLASS_NAME, service);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        OuyaMetrics metrics = OuyaMetrics.getInstance();
        Bundle params = new Bundle();
        params.putString("level", "3");

        metrics.init(app);
        metrics.logMetric("key", "start", null);
        metrics.logMetric("key", "level", params);
        shadowOf(Looper.getMainLooper()).idle();
        metrics.logMetric("key", "end", null);
        // "end" is delivered without idling because the connection is already up.
        assertEquals(Arrays.asList("key:start", "key:level{level=3}", "key:end"), service.events);

        // After shutdown a metric waits in the queue for the next connection.
        service.events.clear();
        metrics.shutdown();
        metrics.logMetric("key", "later", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), service.events);
        metrics.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("key:later"), service.events);
        // Shutting down at the end leaves the singleton unconnected.
        metrics.shutdown();
    }
}
