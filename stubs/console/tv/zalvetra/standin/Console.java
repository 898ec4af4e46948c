package tv.zalvetra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the console framework (package tv.zalvetra) for Robolectric: a bind to one of its
 * services reaches the stand-in registered under that service's class name.
 */
public final class Console {
    private Console() {
    }

    public static void register(Application application, String className, IBinder service) {
        ComponentName component = new ComponentName("tv.zalvetra", className);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service);
    }
}
