package tv.zalvetra.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.ArrayList;

import tv.zalvetra.console.internal.UpdateCheckListener;
import tv.zalvetra.console.internal.UpdateProgressCallback;
import tv.zalvetra.console.internal.UpdateService;

/**
 * Stand-in for the console framework's updater (tv.zalvetra /
 * tv.zalvetra.console.service.oeupdater.OEUpdaterService): answers the framework version on the
 * server, and applies an update by installing that version of the framework in Robolectric's
 * package manager, then dropping its connections as the replaced framework process does.
 */
public class UpdateServiceStandIn extends UpdateService.UpdateServiceStub {
    public static final ComponentName COMPONENT =
            new ComponentName("tv.zalvetra", "tv.zalvetra.console.service.oeupdater.OEUpdaterService");

    private final Application application;
    private final int serverVersion;

    public UpdateServiceStandIn(Application application, int serverVersion) {
        this.application = application;
        this.serverVersion = serverVersion;
    }

    /** Installs the framework package at the given version. */
    public static void installFramework(Application application, int versionCode) {
        PackageInfo framework = new PackageInfo();
        framework.packageName = "tv.zalvetra";
        framework.versionCode = versionCode;
        shadowOf(application.getPackageManager()).installPackage(framework);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void checkUpdate(UpdateCheckListener listener) throws RemoteException {
        listener.onUpdateCheck(serverVersion);
    }

    @Override
    public void applyUpdate(String uri, UpdateProgressCallback callback) throws RemoteException {
        callback.onApplying();
        installFramework(application, serverVersion);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (ServiceConnection connection : new ArrayList<ServiceConnection>(
                        shadowOf(application).getBoundServiceConnections())) {
                    connection.onServiceDisconnected(COMPONENT);
                }
            }
        });
    }
}
