package tv.zalvetra.standin;

import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import tv.zalvetra.console.internal.IMetricsService;

/**
 * Stand-in for the console framework's metrics service (tv.zalvetra /
 * tv.zalvetra.console.service.metrics.MetricsService): keeps every event it is sent, in order, with
 * its parameters' names and values.
 */
public class MetricsServiceStandIn extends IMetricsService.IMetricsServiceStub {
    public static final String CLASS_NAME = "tv.zalvetra.console.service.metrics.MetricsService";

    public final List<String> events = new ArrayList<String>();

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void logEvent(String packageName, String name, Bundle extras) {
        String params = "";
        if (extras != null) {
            TreeMap<String, Object> values = new TreeMap<String, Object>();
            for (String key : extras.keySet()) {
                values.put(key, extras.get(key));
            }
            params = values.toString();
        }
        events.add(packageName + ":" + name + params);
    }
}
