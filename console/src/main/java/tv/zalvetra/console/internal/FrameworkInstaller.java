/*
 * Decides at game start whether the framework package must be installed or updated, and guides the
 * user through it. start creates a single instance under LOCK and runs the check on a background
 * thread. If the package is installed, the check binds the updater service and asks it for the
 * server version; otherwise, or when binding or that check fails, it compares the installed
 * version with the version in the bundled APK asset. A newer version posts a system-alert prompt
 * to the main thread. Accepting applies the update through the service or an installer intent,
 * then waits until the service can be bound again, and the flow ends in finish.
 */
package tv.zalvetra.console.internal;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.view.WindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;

import tv.zalvetra.console.internal.resources.ResourceBundle;

/**
 * This class takes care of installing a new version of the OUYA framework if necessary.
 * This goes roughly:
 * 1) Check for an existing installation
 * 2) Check the installed version against a packaged version
 * 3) If the installed version is older, prompt the user to install the new version
 * 4) If the user approves installation, install and report result
 * 5) If the user disapproves, or the installation fails, show a failure dialog
 * 
 */
public class FrameworkInstaller {

    // A string that identifies all log entries from this class
    private final static String LOG_TAG = "FrameworkInstaller";

    // The current installer instance. It is non-null while a check or install is in progress.
    private static FrameworkInstaller instance;

    // This object is used to synchronize around the static instance
    private static final Object LOCK = new Object();

    /**
     * Called to start the installation process if necessary. If the framework is not
     * installed or out of date, this will start the installation process. Upon
     * successful completion, the onComplete runnable is executed. Upon failure, a
     * dialog is shown that indicates failure and then exits the process.
     * 
     * @param context the context of the launched game.
     * @param onComplete a runnable to execute upon successful completion of the installation.
     */
    public static void start(Context context, Runnable onComplete) {
        // Synchronizing on LOCK lets only one instance exist. A call made while a check is running
        // is ignored, so its onComplete is not run.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new FrameworkInstaller(context, onComplete);
                // Returns at once; the checks run on a thread started by startCheck.
                instance.startCheck();
            }
        }
    }

    private static void logDebug(String message) {
        Log.d(LOG_TAG, message);
    }

    private static void logDebugError(String message, Exception e) {
        Log.d(LOG_TAG, message, e);
    }

    private enum InstallChoice {
        INSTALL,
        DONT_INSTALL
    };

    private enum InstallState {
        NOT_INSTALLED,
        INSTALL_REQUIRED,
        UPDATE_REQUIRED,
        NO_UPDATE_REQUIRED
    };

    // The context to use for any UI or resource access.
    private final Context context;
    // The runnable to run upon completion
    private final Runnable onComplete;

    // The file that the bundled framework has been written to
    private File bundledFile;
    private ProgressDialog progressDialog;
    /**
     * Picks the wording of the prompt and the failure dialog: UPDATE_REQUIRED selects the update
     * text, and every other state selects the install text.
     */
    private InstallState installState;
    private InstallChoice installChoice;
    private final Object dialogLock = new Object();
    private ResourceBundle strings;
    private final Handler handler;
    /**
     * File URI of the bundled APK, or null when the update must come from the server.
     */
    private String bundledUri;
    private boolean installing = false;
    /**
     * Non-null only while bound to the updater; applyUpdate chooses between the service and the
     * installer intent by this field.
     */
    private UpdateService updateService;
    private ServiceConnection serviceConnection;

    private FrameworkInstaller(Context context, Runnable onComplete) {

        ResourceBundle.initialize();

        this.context = context;
        this.onComplete = onComplete;
        // Targets the main looper so dialogs can be built from the background check thread and
        // from binder callbacks.
        handler = new Handler(Looper.getMainLooper());   
        try {
            // If no string bundle matches the default locale, the root-locale bundle is used
            // instead.
            strings = ResourceBundle.getBundle("strings", Locale.getDefault());
        }
        catch (MissingResourceException e) {
            Log.i(LOG_TAG, "Unable to find string resources for locale: " + Locale.getDefault());
            strings = ResourceBundle.getBundle("strings", Locale.ROOT);
        }
    }

    private void startCheck() {
        logDebug("Starting main thread");
        // The checks query the package manager and copy the APK asset to disk, so they run off the
        // caller's thread.
        new Thread(new Runnable() {
                @Override
                public void run() {
                    if (isInstalled()) {
                        connectUpdateService();
                    }
                    else if (hasBundledFramework()) {
                    	compareInstalledAndBundled();
                    }
                	else {
                		// Neither installed nor bundled: nothing can be installed, so the check
                		// ends as a failure.
                		installState = InstallState.NOT_INSTALLED;
                		finish(true);
                	}
                }
            }).start();
    }

    /**
     * Ends a check. It releases any updater binding and dismisses progress, then either runs
     * onComplete or posts the failure dialog. onComplete runs on whichever thread called finish,
     * which may be a background thread. Clearing instance last lets a later start begin a new
     * check.
     */
    void finish(boolean error) {
        logDebug("finish(" + error + ")");
        if (serviceConnection != null) {
            context.getApplicationContext().unbindService(serviceConnection);
            serviceConnection = null;
            updateService = null;
        }
        dismissProgress();
        if (error) {
            showFailureDialog();
        }
        else {
            onComplete.run();
        }
        instance = null;
    }

    void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    
    /**
     * The dialog is created on the main thread, so progressDialog is set only once the posted
     * runnable has run.
     */
    void showProgress() {
        handler.post(new Runnable() {
            @Override
            public void run() {
        // Indeterminate and not cancelable, so the user cannot dismiss the progress dialog.
        progressDialog = ProgressDialog.show(
                context, 
                strings.get("framework_installing_progress_title"),
                strings.get("framework_installing_progress_message"), true, false);
            }
        });
    }

    void showFailureDialog() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new InstallDialogs().showInstallFailedPrompt();
            }
        });
    }

    /**
     * If bindService returns false the updater is unavailable and the bundled APK is compared
     * instead. On success the flow continues in UpdateServiceConnection.onServiceConnected.
     */
    void connectUpdateService() {
        logDebug("Connecting to update service");
        serviceConnection = new UpdateServiceConnection();
        
        if (!bindUpdater(serviceConnection)) {
            compareInstalledAndBundled();
        }
    }

    private Intent createUpdateServiceIntent() {
        Intent intent = new Intent();
        // Explicit component naming the updater service class inside the framework package.
        intent.setClassName("tv.zalvetra", "tv.zalvetra.console.service.oeupdater.OEUpdaterService");
        return intent;
    }

    private boolean bindUpdater(ServiceConnection connection) {
        // Binds through the application context so the binding is not tied to the game's activity;
        // BIND_AUTO_CREATE starts the service if it is not running.
        return context.getApplicationContext().bindService(
                createUpdateServiceIntent(), 
                connection, 
                Context.BIND_AUTO_CREATE);
    }

    /**
     * A disconnect drops the binding and starts scheduleInstallCheck, which waits until the
     * service can be bound again before finishing.
     */
    private class UpdateServiceConnection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Disconnect from the service
            context.getApplicationContext().unbindService(serviceConnection);
            updateService = null;
            serviceConnection = null;
            // Wait for the update to be installed
            scheduleInstallCheck();
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The update check starts as soon as the binder is wrapped; its answer arrives on
            // UpdateCheckCallback.
            updateService = UpdateService.UpdateServiceStub.asInterface(service);
            checkForUpdates();
        }
    }

    private class UpdateCheckCallback extends UpdateCheckListener.UpdateCheckListenerStub {
        @Override
        public void onUpdateCheck(int serverVersion) throws RemoteException {
            // Compare the version from the server to our running version, and the version
            // of the bundle
            int installedVersion = getInstalledVersion();
            int bundledVersion = getBundledVersion();
            logDebug(String.format(
                    "onUpdateCheck: installed - %d, bundled %d, server %d", 
                    installedVersion,
                    bundledVersion,
                    serverVersion));
            
            installState = InstallState.NO_UPDATE_REQUIRED;
            // Example with installed 10 and bundled 12. With server 11, the server is not newer
            // than the bundle, so the local comparison runs and 10 < 12 prompts an install from
            // the bundle. With server 14, 10 < 14 prompts an update from the server. With
            // installed 14 and server 14, the check finishes as success.
            if (serverVersion <= bundledVersion) {
                // If the server version is not newer than the bundle, compare local files
                onVersionsCompared(installedVersion, bundledVersion);
            }
            else if (installedVersion < serverVersion) {
                installState = InstallState.UPDATE_REQUIRED;
                // applyUpdate then passes null to the updater service instead of a file URI.
                bundledUri = null; // We don't have a bundled file, it will have to come from the
                                   // server
                showUpdatePrompt();
            }
            else {
                // The installed framework is already the server's version
                finish(false);
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage, Bundle caller) throws RemoteException {
            // A failed server check is not fatal: the installed version is compared with the
            // bundled APK instead.
            Log.i(LOG_TAG, "Unable to use framework to check for updates: (" + errorCode + ") " + errorMessage);
            compareInstalledAndBundled();
        }
    }

    /**
     * Runs on its own thread because it sleeps and polls; the one-second delay comes before any
     * foreground polling.
     */
    private void scheduleInstallCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Delay for 1 second before checking
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e) {}
                // Wait until the app is in the foreground, then check that the
                // update has been installed
                waitUntilForeground();
                awaitInstallation();
            }
            }).start();
    }

    private void waitUntilForeground() {
        // Polls every 100 ms until this app's task is on top. An interrupt is only logged, and
        // polling continues.
        while(!isAppInForeground(context)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "Interrupted before install completed", e);
            }
        }
    }
    
    /**
     * Checks that the updater service is back by binding a throwaway connection. When it connects,
     * it unbinds itself and finishes as success. While bindService returns false it retries once a
     * second, and finishes as a failure once 15 seconds have passed.
     */
    private void awaitInstallation() {
        // Check installation
        ServiceConnection verifyConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name,
                    IBinder service) {
                context.getApplicationContext().unbindService(this);
                finish(false);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Disconnect
                context.getApplicationContext().unbindService(this);
            }

        };

        // Attempt to bind for 15 seconds
        long endTime = System.currentTimeMillis() + 15000;
        // For example, started at t=0, attempts come roughly every second; the first failed
        // attempt after t=15 s ends the wait. An interrupt during the sleep also ends it as a
        // failure.
        try {
            while (!bindUpdater(verifyConnection)) {
                if (endTime < System.currentTimeMillis()) {
                    logDebug("Ran out of time while waiting for installation");
                    finish(true);
                    return;
                }
                Thread.sleep(1000);
            }
        }
        catch (InterruptedException e) {
            finish(true);
        }
    }

    private void checkForUpdates() {
        try {
            // The answer arrives later on the callback; if the call itself throws, the bundled APK
            // is compared instead.
            updateService.checkUpdate(new UpdateCheckCallback());
        }
        catch (RemoteException e) {
            Log.w(LOG_TAG, "Exception while checking for updates", e);
            compareInstalledAndBundled();
        }
    }
    
    private void compareInstalledAndBundled() {
        onVersionsCompared(getInstalledVersion(), getBundledVersion());
    }

    /**
     * installedVersion -1 means not installed and selects the install wording. For example,
     * installed -1 and bundled 12 prompts an install, while installed 12 and bundled 12 finishes
     * as success. A missing or unreadable bundle reports -1, which never exceeds the installed
     * version, so that case also finishes as success.
     */
    private void onVersionsCompared(int installedVersion, int bundledVersion) {
        logDebug("checkBundleForUpdates" + "(" + installedVersion + ", " + bundledVersion + ")");
        // hasBundledFramework also ensures bundledFile is set before it is used to build the URI.
        if ((installedVersion < bundledVersion) && hasBundledFramework()) {
            if (installedVersion == -1) {
                installState = InstallState.INSTALL_REQUIRED;
            }
            else {
                installState = InstallState.UPDATE_REQUIRED;
            }
            // The same file URI serves both the updater service and the installer intent.
            bundledUri = Uri.parse("file://" + bundledFile.getAbsolutePath()).toString();
            showUpdatePrompt();
        }
        else {
            installState = InstallState.NO_UPDATE_REQUIRED;
            finish(false);
        }
    }


    private void showUpdatePrompt() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new InstallDialogs().showInstallPrompt();
            }
        });
    }
    
    /**
     * There are two paths. With a bound updater, the URI, or null for a server update, goes to the
     * service, and failures return through onFailure. Without a service, the system package
     * installer is opened on the bundled file, and installation is then awaited by polling.
     */
    private void applyUpdate() {
        if(updateService != null) {
	        try {
	            updateService.applyUpdate(bundledUri, new UpdateProgressCallback.UpdateProgressCallbackStub() {
	                @Override
	                public void onApplying() throws RemoteException {
	                    logDebug("Reported: Now applying update");
	                }
	
	                @Override
	                public void onFailure(int errorCode, String errorMessage, Bundle caller) throws RemoteException {
	                    Log.w(LOG_TAG, "Update application failed: (" + errorCode + ") " + errorMessage);
	                    finish(true);
	                }
	            });
	        }
	        catch (RemoteException e) {
	            logDebugError("Unable to update the framework", e);
	            finish(true);
	        }
        }
        else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // FLAG_ACTIVITY_NEW_TASK is required when starting from outside an Activity
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse(bundledUri), "application/vnd.android.package-archive");
            context.startActivity(intent);
            // Once the game is back in the foreground, polls for the updater service to confirm
            // the install.
            scheduleInstallCheck();
        }
    }

    private PackageInfo getInstalledPackageInfo() {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo installedPackageInfo = null;
        try{
            // NameNotFoundException means the package is absent; null is returned in that case.
            installedPackageInfo = packageManager.getPackageInfo("tv.zalvetra", PackageManager.GET_SIGNATURES);
        }
        catch(PackageManager.NameNotFoundException e) {
        }
        return installedPackageInfo;        
    }

    int getInstalledVersion() {
        PackageInfo pi = getInstalledPackageInfo();
        // -1 marks not installed and compares below any real version code.
        int version = -1;
        if (pi != null) {
            version = pi.versionCode;
        }
        return version;
    }
    
    boolean isInstalled() {
        return getInstalledPackageInfo() != null;
    }

    int getBundledVersion() {
        // Copies the asset to the cache on first use and reads the version code from the archive.
        // Returns -1 when the asset is missing, cannot be copied or is not a readable package.
        File bundledFramework = unpackBundledFramework();
        int version = -1;
        if (bundledFramework != null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo  = pm.getPackageArchiveInfo(bundledFramework.toString(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                version = packageInfo.versionCode;
            }
        }
        return version;
    }

    private boolean hasBundledFramework() {
        return unpackBundledFramework() != null;
    }

    private File unpackBundledFramework() {
        // The copy happens once per installer and later calls reuse bundledFile. A failed copy
        // leaves it null, so the next call tries again.
        if (bundledFile == null) {
            try {
                InputStream in = context.getAssets().open("tv.zalvetra.apk");
                bundledFile = new File(context.getCacheDir(), "tv.zalvetra.apk");
                FileOutputStream out = new FileOutputStream(bundledFile);
                byte[] buffer = new byte[1024];
                int read = 0;
                while((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                 out.close();
                 in.close();
                 // Mode 644 makes the cached file readable by other processes, such as the package
                 // installer.
                 setFilePermissions("644", bundledFile.getAbsolutePath());
            }
            catch (FileNotFoundException e) {
                Log.w(LOG_TAG, "Framework not bundled");
                // Both fields are cleared so no URI points at a missing or partial file.
                bundledFile = null;
                bundledUri = null;
            }
            catch (IOException e) {
                Log.w(LOG_TAG, "Unable to unpack bundled framework", e);
                bundledFile = null;
                bundledUri = null;
            }
        }        
        return bundledFile;
    }

    /**
     * Looks only at the top task from getRunningTasks(1); true when its top activity belongs to
     * this app's package.
     */
    private static boolean isAppInForeground(Context context){
        String packageName = context.getPackageName();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List< ActivityManager.RunningTaskInfo > services = activityManager.getRunningTasks(1);
        if (services.size() > 0 && packageName.equals(services.get(0).topActivity.getPackageName())){
            return true ;
        }
        return false ;
    }
    
    /**
     * chmod runs as a separate process, and this method does not wait for it to exit.
     */
    private static void setFilePermissions(String permissions, String absolutePath) {
        try {
            String command = "chmod " + permissions + " " + absolutePath;
            Runtime.getRuntime().exec(command);
        }
        catch (IOException e) {
            Log.w(LOG_TAG, "Unable to set file permissions for bundled framework", e);
        }
    }

    /**
     * Dialogs are built on the application context; the TYPE_SYSTEM_ALERT window type lets them
     * appear without an activity.
     */
    class InstallDialogs extends Handler {

        public InstallDialogs() {
            super(Looper.getMainLooper());
        }

        /**
         * Install wording is the default; only UPDATE_REQUIRED switches to the update message.
         */
        public void showInstallPrompt() {

            String message = strings.get("framework_install_required_message");
            if (installState == InstallState.UPDATE_REQUIRED) {
                message = strings.get("framework_update_required_message");
            }
            // Build the dialog
            DeclineClickListener declineListener = new DeclineClickListener();
            // Accept, decline and back each go to their own listener, and only accept continues
            // the installation.
            AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext())
                    .setTitle(strings.get("framework_install_prompt_title"))
                    .setCancelable(true)
                    .setMessage(message)
                    .setPositiveButton(strings.get("install"), new InstallClickListener())
                    .setNegativeButton(strings.get("cancel"), declineListener)
                    .setOnCancelListener(new CancelListener());
            
            logDebug("Showing dialog");
            AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }

        /**
         * Not cancelable, and OK exits the process with status 5, so the game cannot continue past
         * this dialog.
         */
        public void showInstallFailedPrompt() {
            AlertDialog.Builder builder = new AlertDialog.Builder(context.getApplicationContext());
            builder.setTitle(strings.get("framework_install_failed_prompt_title"));
            if (installState == InstallState.UPDATE_REQUIRED) {
                builder.setMessage(strings.get("update_required_cannot_continue_message"));
            }
            else {
                builder.setMessage(strings.get("install_required_cannot_continue_message"));
            }
            builder.setCancelable(false);
            builder.setPositiveButton(strings.get("ok"),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Make sure to exit the process
                            System.exit(5);
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            dialog.show();
        }
    }

    /**
     * Accepting shows progress and starts applyUpdate; the outcome arrives later through finish.
     */
    class InstallClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            showProgress();
            applyUpdate();
            // installChoice and the notify on dialogLock happen only after the update has been
            // started.
            installChoice = InstallChoice.INSTALL;
            synchronized (dialogLock) {
                dialogLock.notifyAll();
            }
        }
    }

    /**
     * Declining ends the check as a failure, which posts the failure dialog before installChoice
     * is recorded.
     */
    class DeclineClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish(true);
            installChoice = InstallChoice.DONT_INSTALL;
            synchronized (dialogLock) {
                dialogLock.notifyAll();
            }
        }
    }
    
    /**
     * Cancelling the prompt with back counts as declining: the check finishes as a failure.
     */
    class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            finish(true);
            installChoice = InstallChoice.DONT_INSTALL;
            synchronized (dialogLock) {
                dialogLock.notifyAll();
            }
        }
    }
}
