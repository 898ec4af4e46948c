/*
 * Checks that ApkInstaller.install opens the package installer for the file and reports its result
 * only once the app's own task is back on top. The ActivityManager shadow's task list stands for
 * what is in front: it is empty while the installer shows, and later holds a task whose top
 * activity belongs to this app.
 */
package tv.zalvetra.console.internal.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Looper;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.zalvetra.console.internal.ResultCallback;

import tv.zalvetra.standin.Console;

@RunWith(RobolectricTestRunner.class)
public class ApkInstallerTest {

    @Test
    public void installerStartsThenSucceedsOnceAppIsBackAndServiceBinds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers a binder under the updater service's class name, so the bind that ApkInstaller
        // makes has a service to connect to.
        Console.register(app, "tv.zalvetra.console.service.oeupdater.OEUpdaterService", new Binder());
        // With this off, unbindService does not trigger onServiceDisconnected on the connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.<ActivityManager.RunningTaskInfo>emptyList());
        // A one-element array lets the anonymous callback record its outcome in a variable the
        // test can then read.
        final String[] outcome = new String[1];

        ApkInstaller.install(app, new File("/tmp/game.apk"), new ResultCallback() {
            public void onSuccess(boolean value) { outcome[0] = "success " + value; }
            public void onFailure(int errorCode, String errorMessage) { outcome[0] = "failure " + errorCode; }
        });

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("application/vnd.android.package-archive", started.getType());
        assertEquals("file:///tmp/game.apk", started.getDataString());

        // The installer is on top: nothing is reported yet.
        Thread.sleep(1500);
        // After the wait and an idle of the main looper, the outcome is still unset because the
        // task list is empty.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(outcome[0]);

        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app.getPackageName(), "Game");
        shadowOf(am).setTasks(Collections.singletonList(top));
        // Waits up to 3000 ms for the callback. The expected value is "success true".
        Console.runUntil(3000, () -> outcome[0] != null);
        assertEquals("success true", outcome[0]);
    }
}
