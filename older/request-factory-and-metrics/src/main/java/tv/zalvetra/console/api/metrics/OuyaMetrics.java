package tv.zalvetra.console.api.metrics;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.util.LinkedList;

import tv.zalvetra.console.internal.MetricsService;

/**
 * Process-wide singleton that binds to the metrics service and holds metric calls until the
 * binding is up.
 */
public class OuyaMetrics implements ServiceConnection {

    public static OuyaMetrics getInstance() {
        return INSTANCE;
    }

    private static final OuyaMetrics INSTANCE = new OuyaMetrics();

    private Context context;
    private MetricsService metricsService;
    private boolean connecting;
    /**
     * Actions queued while no service is connected. They are drained in insertion order when the
     * connection arrives.
     */
    private LinkedList<Runnable> pendingActions = new LinkedList<Runnable>();

    private OuyaMetrics() {}

    /**
     * Initializes the metrics service.
     *
     * @param context The context to bind the metrics service to. Usually, the application context.
     */
    public void init(Context context) {
        this.context = context;
        bindService();
    }

    /**
     * The metric is sent once the service is connected. A RemoteException while sending is logged
     * and that metric is dropped.
     */
    public void logMetric(final String apiKey, final String name, final Bundle params) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                try {
                    metricsService.sendMetric(apiKey, name, params);
                } catch (RemoteException e) {
                    Log.e("OuyaMetrics", "Unable to log metric", e);
                }
            }
        });
    }

    /**
     * Connect to the metrics service
     */
    private void bindService() {
        // Don't bind twice
        if (connecting || context == null) {
            return;
        }
        // Set before binding so that calls made while the bind is pending do not issue a second
        // bind.
        connecting = true;
        Intent service = new Intent("tv.zalvetra.service.METRICS_SERVICE");
        context.bindService(service, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Run the provided action when the service is connected. If the service is already
     * connected, the action is run immediately. Otherwise, attempt to bind to the
     * service and run the action when connected.
     *
     * @param action The action to run when the service is connected
     */
    private void runWhenConnected(Runnable action) {
        // A null service means it was never connected or has disconnected. Queuing here also
        // starts a rebind.
        if (metricsService == null) {
            pendingActions.add(action);
            bindService();
        } else {
            action.run();
        }
    }

    /**
     * Save the instance of the logging service and execute any pending actions.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        // asInterface gives the local object when the binder is in this process, and a proxy
        // otherwise.
        metricsService = MetricsService.MetricsServiceStub.asInterface(serviceBinder);
        connecting = false;
        // Unwind our pended actions
        while (!pendingActions.isEmpty()) {
            Runnable action = pendingActions.pop();
            action.run();
        }
    }

    /**
     * Remove the reference to the logging service. This indicates to
     * future callers that they need to rebind.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Clearing the flag lets the next runWhenConnected bind again.
        metricsService = null;
        connecting = false;
    }
}
