/*
 * Sends metric events to a bound remote metrics service through one shared instance. init stores
 * the context and starts binding. logMetric wraps each event in a task that runs at once when the
 * service is connected; otherwise the task is queued and a bind is requested. onServiceConnected
 * runs the queued tasks in arrival order, and shutdown or a disconnect clears the service
 * reference so later events queue again.
 */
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

import tv.zalvetra.console.internal.IMetricsService;

public class OuyaMetrics implements ServiceConnection {
    private static final OuyaMetrics instance;
    private Context context;
    private IMetricsService metricsService;
    private LinkedList<Runnable> pendingTasks = new LinkedList<Runnable>();
    /**
     * Set while a bindService request is outstanding so repeated enqueues do not issue duplicate
     * binds; cleared on connect, disconnect and shutdown.
     */
    private boolean binding;

    static {
        instance = new OuyaMetrics();
    }

    public static OuyaMetrics getInstance()
    {
        return instance;
    }

    private OuyaMetrics()
    {

    }

    public void init(Context context)
    {
        this.context = context;

        bind();
    }

    public void shutdown()
    {
        if (this.context != null) {
            this.context.unbindService(this);
        }
        // The pending queue is left intact, so tasks queued before shutdown run only after a later
        // init reconnects.
        this.metricsService = null;
        this.binding = false;
        this.context = null;
    }

    private class SendMetricTask implements Runnable {
        private String apiKey;
        private String name;
        private Bundle params;

        public SendMetricTask(String apiKey, String name, Bundle params) {
        	this.apiKey = apiKey;
            this.name = name;
            this.params = params;
        }

        @Override
        public void run() {
            // If the reference is null when the task runs, the event is dropped with a warning and
            // not requeued.
            if (metricsService != null) {
                try {
                    metricsService.logEvent(apiKey, name, params);
                } catch (RemoteException e) {
                    Log.e("OuyaMetrics", "Unable to log metric", e);
                }
            } else {
                Log.w("OuyaMetrics", "Ignoring metric due to disconnected service.");
            }
        }
    }

    public void logMetric(String apiKey, String name, Bundle params) {
        enqueue(new SendMetricTask(apiKey, name, params));
    }

    private void bind() {
        // Before init or after shutdown there is no context, so nothing binds and queued tasks
        // keep waiting.
        if (!binding && context != null) {
            binding = true;
            Intent serviceIntent = new Intent();
            serviceIntent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.metrics.MetricsService");
            context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void enqueue(Runnable task) {
        // Without a connected service, hold the task until the connection is made
        if (metricsService == null) {
            pendingTasks.add(task);
            bind();
        } else {
            task.run();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        metricsService = IMetricsService.IMetricsServiceStub.asInterface(binder);
        binding = false;
        // add appends and pop takes from the head, so events are sent in the order they were
        // logged.
        while (!pendingTasks.isEmpty()) {
            pendingTasks.pop().run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        metricsService = null;
        binding = false;
    }

}
