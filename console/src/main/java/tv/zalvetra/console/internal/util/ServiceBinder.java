package tv.zalvetra.console.internal.util;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

/**
 * Binds to the framework's updater service; a successful bind shows the framework is installed
 * and running.
 */
public class ServiceBinder
{
    public static boolean bind(Context context, ServiceConnection connection)
    {
        Intent intent = new Intent();
        intent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.oeupdater.OEUpdaterService");
        return context.getApplicationContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }
}
