/*
 * Opens the system package installer for an APK file, then waits on a background thread to report
 * the outcome to a ResultCallback. install builds an instance and calls start, which launches the
 * installer and spawns the thread. The thread first waits until this app's task is on top again.
 * It then retries ServiceBinder.bind about once a second for up to 15 seconds. A service
 * connection reports success; a timeout or an interrupt while retrying reports failure.
 */
package tv.zalvetra.console.internal.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.util.List;

import tv.zalvetra.console.internal.ResultCallback;

public class ApkInstaller
{
    public static void install(Context context, File apkFile, ResultCallback callback)
    {
        new ApkInstaller(context, apkFile, callback).start();
    }

    private ApkInstaller(Context context, File apkFile, ResultCallback callback)
    {
        this.context = context;
        this.apkFile = apkFile;
        this.callback = callback;
    }

    void start()
    {
        launchInstaller(this.context, this.apkFile);
        startInstallThread();
    }

    private static void launchInstaller(Context context, File downloadedImage)
    {
        Intent install = new Intent(Intent.ACTION_VIEW);
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Points the view action at the file with the package-archive mime type, so the package
        // installer handles it.
        install.setDataAndType(Uri.parse("file://" + downloadedImage.getAbsolutePath()), "application/vnd.android.package-archive");
        context.startActivity(install);
    }

    private void waitForServiceConnection()
    {
        ServiceConnection onConnect = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                ApkInstaller.this.context.getApplicationContext().unbindService(this);
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The connection serves only as a signal: it is released at once and success is
                // reported.
                ApkInstaller.this.context.getApplicationContext().unbindService(this);
                callback.onSuccess(true);
            }
        };
        // The 15000 ms deadline is checked before each 1000 ms sleep, so a bind that keeps
        // returning false gets about 15 tries before failure is reported.
        final long timeLimit = System.currentTimeMillis() + 15000;
        try {
            while(!ServiceBinder.bind(this.context, onConnect)) {
                if (timeLimit < System.currentTimeMillis()) {
                    Log.d("BFrameworkInstaller", "Ran out of time while waiting for installation");
                    callback.onFailure(-1, "Timeout while waiting for installation");
                    return;
                }
                Thread.sleep(1000);
            }
        } catch(InterruptedException e) {
            // An interrupt ends the retry loop and reports failure.
            callback.onFailure(-1, "Interrupted while waiting for installation");
        }
    }

    /**
     * Spawns a thread that waits for an install to complete.
     */
    private void startInstallThread()
    {
        (new Thread(new Runnable() {
            public void run()
            {
                // Short delay before polling the top-most activity.
                try {
                    // Without this pause, the first poll could still see this app on top before
                    // the installer activity appears, ending the wait at once.
                    Thread.sleep(1000);
                } catch(InterruptedException e) {}

                waitForInstall();
                waitForServiceConnection();
            }
        })).start();
    }

    /**
     * Returns only when this app's task is on top again.
     */
    private void waitForInstall()
    {
        // Polls every 100 ms with no time limit, so this returns only once this app is on top.
        while(!isOwnAppOnTop(this.context)) {
            try {
                Thread.sleep(100);
            } catch(InterruptedException e) {
                Log.e("BFrameworkInstaller", "Interrupted before install completed", e);
            }
        }
    }

    private static boolean isOwnAppOnTop(Context context)
    {
        String packageName = context.getPackageName();
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for just the top task. An empty list counts as not on top, so waiting continues.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.size() <= 0)
            return false;
        ComponentName topActivity = tasks.get(0).topActivity;
        return packageName.equals(topActivity.getPackageName());
    }

    private Context context;
    /**
     * Package-private so the anonymous ServiceConnection and the retry loop can report through it.
     */
    ResultCallback callback;
    private File apkFile;
}
