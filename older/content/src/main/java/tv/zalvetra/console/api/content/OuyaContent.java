/*
 * Client-side singleton that binds to a remote content service and forwards mod requests to it:
 * search, lookup, file access, saving, deleting, publishing and downloading. init binds through an
 * intent action. onServiceConnected then stores the stub, starts a ProgressPoller thread,
 * registers activity lifecycle callbacks, reads availability, notifies InitializedListeners and
 * drains the actions that runWhenInitialized queued. Results coming back from the service are
 * reposted through mainHandler, so listeners run on a main looper. Publish, unpublish, delete and
 * download completion all go through refreshMod, which copies server state into an OuyaMod, and
 * each falls back to a local field update when that refresh fails.
 */
package tv.zalvetra.console.api.content;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

import javax.crypto.Cipher;

import tv.zalvetra.console.internal.ContentService;
import tv.zalvetra.console.internal.PublishCallbackHolder;
import tv.zalvetra.console.internal.ScreenshotCallbackHolder;
import tv.zalvetra.console.internal.SearchCallbackHolder;
import tv.zalvetra.console.internal.UnpublishCallbackHolder;

/**
 * Implements ServiceConnection so that the single INSTANCE passes itself to bindService and
 * receives the connect and disconnect callbacks directly.
 */
public class OuyaContent implements ServiceConnection {
    private static final String TAG = OuyaContent.class.getSimpleName();

    /**
     * These codes are passed as the error argument to listener callbacks. The service's own
     * callbacks may pass other codes through unchanged.
     */
    public static final int CONTENT_BAD_REQUEST = 1;
    public static final int CONTENT_SCREENSHOT_SAVE_FAILED = 2;
    public static final int CONTENT_GENERAL_FAILURE = 3;
    public static final int CONTENT_WRONG_APP = 4;
    public static final int CONTENT_SAVE_FAILED = 5;
    public static final int CONTENT_NOT_AVAILABLE = 6;
    public static final int CONTENT_DELETE_FAILED = 7;

    /**
     * Created eagerly, and the constructor is private, so every caller shares the same connection,
     * queue, listeners and poller state.
     */
    private static final OuyaContent INSTANCE = new OuyaContent();

    public static OuyaContent getInstance() {
        return INSTANCE;
    }

    /**
     * Null until onServiceConnected and set back to null on disconnect. isInitialized,
     * runWhenInitialized and ProgressPoller all decide what to do from this field, and the poller
     * reads it from its own thread.
     */
    private ContentService service;
    private Context context;
    private ContentResolver contentResolver;
    /**
     * Actions deferred until the service connects. They run in FIFO order inside
     * onServiceConnected and are dropped without any callback if the service disconnects first.
     */
    private Queue<Runnable> pendingActions = new LinkedList<Runnable>();
    /**
     * An ArrayList, so registering the same listener twice means it is notified twice.
     */
    private ArrayList<InitializedListener> initializedListeners = new ArrayList<InitializedListener>();
    /**
     * Every listener callback that comes from a service result is posted here. LifecycleCallbacks
     * replaces it as activities are created and destroyed.
     */
    private Handler mainHandler;
    private PublicKey publicKey;
    /**
     * One thread per connection. It is created in onServiceConnected and interrupted and discarded
     * in onServiceDisconnected.
     */
    private ProgressPoller progressPoller;
    /**
     * Lookups use OuyaMod's equals and hashCode to decide which listeners share an entry. Every
     * access is synchronized on this map, because ProgressPoller walks it from its own thread.
     */
    private final HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>> downloadListeners =
        new HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>>();
    /**
     * Set only in onServiceConnected, so it is false until the first connection and keeps the
     * value read at the most recent connection.
     */
    private boolean available;

    /**
     * A single instance, so that the unregister call on disconnect removes exactly the object that
     * was registered on connect.
     */
    private LifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacks();

    private OuyaContent() {
    }

    /**
     * Initialize connection with the OuyaContentService.
     * @param publicKey Public key used to encrypt the token sent when publishing a mod.
     */
    public void init(final Context context, PublicKey publicKey) {
        // Only an active connection stops a second bind. A second call made while the first bind
        // is still pending binds again, and onServiceConnected then ignores the later connection
        // because service is already set.
        if (isInitialized()) {
            return;
        }

        // BIND_AUTO_CREATE starts the service if it is not already running. The fields below are
        // assigned after bindService returns, but the connection callback arrives later on the
        // main thread, so it sees them already set.
        Intent intent = new Intent("tv.zalvetra.service.COMMUNITY_CONTENT");
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        this.context = context;
        this.contentResolver = this.context.getContentResolver();
        mainHandler = new Handler(context.getMainLooper());
        this.publicKey = publicKey;
    }

    /**
     * Registers an InitializedListener to be notified when OuyaContent has finished initialization.
     * @param listener the listener to register
     */
    public void registerInitializedListener(InitializedListener listener) {
        // A listener registered after connection is told right away and is still stored, so it
        // also receives onDestroyed and the onInitialized of any later reconnect.
        if (service != null) {
            listener.onInitialized();
        }
        initializedListeners.add(listener);
    }

    /**
     * Removes registration for an InitializedListener.
     * @param listener the listener to unregister
     */
    public void unregisterInitializedListener(InitializedListener listener) {
        initializedListeners.remove(listener);
    }

    public boolean isInitialized() {
        return service != null;
    }

    /**
     * Runs the action immediately on the caller's thread when connected. Otherwise it queues the
     * action for onServiceConnected, which then runs it on the thread that delivers the
     * connection.
     */
    private void runWhenInitialized(Runnable action) {
        if (service == null) {
            pendingActions.add(action);
        } else {
            action.run();
        }
    }

    /**
     * Disconnect from the OuyaContentService.
     */
    public void shutdown() {
        // Releases the binding made in init. Unbinding does not call onServiceDisconnected, so a
        // held connection is torn down here, and a later init binds again.
        context.unbindService(this);
        // Passes a null component because onServiceDisconnected ignores that argument. The call
        // resets service, notifies listeners, clears the queue and stops the poller.
        if (isInitialized()) {
            onServiceDisconnected(null);
        }
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * These overloads fill in defaults of a null category, limit 0 and offset 0 and then delegate
     * to the full form. How the service treats a limit of 0 is not decided here.
     */
    public void search(SortMethod sort, SearchListener listener) {
        this.search(sort, null, 0, 0, listener);
    }

    public void search(SortMethod sort, int limit, SearchListener listener) {
        this.search(sort, null, limit, 0, listener);
    }

    public void search(
            SortMethod sort, final String category, SearchListener listener) {
        this.search(sort, category, 0, 0, listener);
    }

    public void search(
            SortMethod sort, final String category, int limit, SearchListener listener) {
        this.search(sort, category, limit, 0, listener);
    }

    public void search(SortMethod sort, int limit, int offset, SearchListener listener) {
        this.search(sort, null, limit, offset, listener);
    }

    public void search(final SortMethod sort, final String category, final int limit, final int offset,
            final SearchListener listener) {
        // Checked on the caller's thread, and the error is delivered synchronously rather than
        // posted. Before the first connection available is still false, so a search made then is
        // refused instead of queued.
        if (!this.available) {
            listener.onError(OuyaContent.CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }

        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null sort falls back to Rating. The enum constant's name, for example
                    // "CreatedAt", is what gets sent to the service.
                    SortMethod safeSort = (sort != null) ? sort : SortMethod.Rating;
                    service.search(
                            null,
                            safeSort.toString(),
                            category,
                            limit,
                            offset,
                            new SearchCallbackHolder.SearchCallback() {
                                @Override
                                public void onResults(
                                        final List modsList,
                                        final int totalResults) throws RemoteException {
                                    // The service callback may arrive on another thread, so each
                                    // result is reposted to mainHandler before the listener sees
                                    // it.
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onResults(modsList, totalResults);
                                        }
                                    });
                                }

                                @Override
                                public void onError(
                                        final int errorCode,
                                        final String errorMessage) throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(errorCode, errorMessage);
                                        }
                                    });
                                }
                            },
                            2);
                } catch (RemoteException e) {
                    // A failed remote call is reported as CONTENT_BAD_REQUEST through mainHandler,
                    // just like a result.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(CONTENT_BAD_REQUEST, "Unable to perform search");
                        }
                    });
                    Log.e(TAG, "Unable to search", e);
                }
            }
        });
    }

    public void getInstalled(final SearchListener listener) {
        if (!this.available) {
            listener.onError(OuyaContent.CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }

        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // This remote call is synchronous inside the action. The list it returns is
                    // delivered as-is, and its size is reported as the total.
                    final List installed = service.getInstalled(null, 2);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResults(installed, installed.size());
                        }
                    });
                } catch (RemoteException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(CONTENT_BAD_REQUEST, "Unable to get installed mods");
                        }
                    });
                    Log.e(TAG, "Unable to get installed mods", e);
                }
            }
        });
    }

    /**
     * Returns null when the service is unavailable or the remote call fails. It throws
     * IllegalStateException when available is still set but the connection is gone, for example
     * after a disconnect.
     */
    public List<OuyaMod> getInstalledSynchronous() {
        if (!this.available) {
            return null;
        }
        if (service == null) {
            throw new IllegalStateException("Cannot get installed mods without initializing" +
                    " OuyaContent service!");
        }
        try {
            return service.getInstalled(null, 2);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to get installed mods", e);
        }
        return null;
    }

    public void get(final String uuid, final SearchListener listener) {
        if (!this.available) {
            listener.onError(OuyaContent.CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }

        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // Looks up one mod by UUID. refreshMod relies on this method through a
                    // SingleSearchListener.
                    service.get(null, uuid, new SearchCallbackHolder.SearchCallback() {
                        @Override
                        public void onResults(
                                final List modsList,
                                final int totalResults) throws RemoteException {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onResults(modsList, totalResults);
                                }
                            });
                        }

                        @Override
                        public void onError(
                                final int errorCode,
                                final String errorMessage) throws RemoteException {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(errorCode, errorMessage);
                                }
                            });
                        }
                    }, 2);
                } catch (RemoteException e) {
                    // Unlike the result paths, this failure is reported directly on the thread
                    // that ran the action, not posted to mainHandler.
                    Log.e(TAG, "Unable to request mod", e);
                    listener.onError(CONTENT_GENERAL_FAILURE, "Couldn't make request");
                }
            }
        });
    }

    /**
     * Same outcome rules as getInstalledSynchronous: null when unavailable or on remote failure,
     * and an exception when available but not connected.
     */
    public OuyaMod getLocal(String uuid) {
        if (!this.available) {
            return null;
        }
        if (service == null) {
            throw new IllegalStateException("Cannot get mod without initializing OuyaContent" +
                    " service!");
        }
        try {
            OuyaMod mod = service.getLocal(null, uuid, 2);
            return mod;
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to get local mod", e);
        }
        return null;
    }

    /**
     * Updates the given instance in place, so every existing reference to this mod sees the new
     * state. The listener then receives a one-element list holding that same instance. If get is
     * unavailable or fails, onError is passed through and the mod is left unchanged.
     */
    void refreshMod(final OuyaMod mod, final SearchListener listener) {
        // Copy the latest server state into the given mod instance
        get(mod.getUUID(), new SingleSearchListener() {
            @Override
            public void onResult(OuyaMod updatedMod) {
                mod.setTitle(updatedMod.getTitle());
                mod.setUserRating(updatedMod.getUserRating());
                mod.setFlagged(updatedMod.isFlagged());
                mod.setRatings(updatedMod.getRatingCount(), updatedMod.getRatingAverage());
                mod.setDownloadId(updatedMod.getDownloadId());
                mod.setCategory(updatedMod.getCategory());
                mod.setDescription(updatedMod.getDescription());
                mod.setMetaData(updatedMod.getMetaData());
                mod.setPublished(updatedMod.isPublished());
                mod.setRevisions(updatedMod.getInstalledRevision(), updatedMod.getLatestRevision());
                mod.setTags(updatedMod.getTags());
                // Filenames and screenshots are replaced wholesale, not merged, so entries the
                // server no longer lists disappear from the local mod.
                List<String> filenames = updatedMod.getFilenames();
                mod.clearFilenames();
                for (String filename : filenames) {
                    mod.addFilename(filename);
                }
                mod.clearScreenshots();
                for (OuyaModScreenshot screenshot : updatedMod.getScreenshots()) {
                    // A screenshot that already has a decoded image is copied as a bitmap. One
                    // without is copied as remote references, which loadScreenshot can fetch
                    // later.
                    if (screenshot.getImage() != null) {
                        mod.addScreenshot(screenshot.getFilename(), screenshot.getImage());
                    } else {
                        mod.addRemoteScreenshot(screenshot.getRemoteImage(), screenshot.getRemoteThumbnail(), screenshot.getRemoteData());
                    }
                }
                List<OuyaMod> modsList = new ArrayList<OuyaMod>();
                modsList.add(mod);
                listener.onResults(modsList, 1);
            }

            @Override
            public void onError(int error, String message) {
                listener.onError(error, message);
            }
        });
    }

    /**
     * Returns null when unavailable or on remote failure. A result of 0 is returned without
     * registering the listener, so only a non-zero result gets progress callbacks from
     * ProgressPoller.
     */
    Long download(OuyaMod mod, DownloadListener listener) {
        if (!this.available) {
            return null;
        }

        try {
            long result = service.download(mod);
            if (result != 0L) {
                addDownloadListener(mod, listener);
            }
            return result;
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to initiate download", e);
        }
        return null;
    }

    /**
     * Listeners registered for the same mod key share one list. The ProgressPoller drops the whole
     * entry once the download completes or fails.
     */
    void addDownloadListener(OuyaMod mod, DownloadListener listener) {
        synchronized (this.downloadListeners) {
            // Held weakly, so this map does not keep the listener alive. A caller that drops its
            // own reference stops getting callbacks, and the poller removes the cleared reference.
            WeakReference<DownloadListener> listenerRef =
                new WeakReference<DownloadListener>(listener);
            ArrayList<WeakReference<DownloadListener>> refs =
                this.downloadListeners.get(mod);
            if (refs == null) {
                refs = new ArrayList<WeakReference<DownloadListener>>();
                this.downloadListeners.put(mod, refs);
            }
            refs.add(listenerRef);
        }
    }

    /**
     * Returns null when unavailable or when the remote call fails.
     */
    public OuyaMod create() {
        if (!this.available) {
            return null;
        }

        try {
            return service.create(2);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to create mod", e);
        }
        return null;
    }

    /**
     * Returns false only when the remote call throws. Whatever the service does with the mod is
     * not reported back.
     */
    boolean stageForEdit(OuyaMod mod) {
        try {
            service.stageForEdit(mod);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to stage for edit", e);
            return false;
        }
    }

    /**
     * Rating and flagging report no result. Failures are only logged.
     */
    void rateMod(OuyaMod mod) {
        try {
            service.rate(mod);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to rate mod", e);
        }
    }

    void flagMod(OuyaMod mod) {
        try {
            service.flag(mod);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to flag mod", e);
        }
    }

    /**
     * The service returns a content Uri, which is opened read-write through the ContentResolver.
     * The returned descriptor is not closed here, and a failure to get or open the Uri returns
     * null.
     */
    ParcelFileDescriptor createFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot create file without initializing the OuyaContent service!");
        }
        try {
            Uri uri = service.createFile(mod, filename);
            return contentResolver.openFileDescriptor(uri, "rw");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to create file", e);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to create file", e);
        }
        return null;
    }

    /**
     * Same pattern as createFile, but opened read-only.
     */
    ParcelFileDescriptor openFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot open a file without initializing the OuyaContent service!");
        }
        try {
            Uri uri = service.openFile(mod, filename);
            return contentResolver.openFileDescriptor(uri, "r");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Unable to open file", e);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to open file", e);
        }
        return null;
    }

    void deleteFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot delete file without initializing the OuyaContent service!");
        }
        try {
            service.deleteFile(mod, filename);
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to delete file", e);
        }
    }

    /**
     * An empty or null Uri array returns before clearing anything, so the mod keeps its current
     * screenshots. Otherwise each Uri is decoded into a bitmap named after its last path segment.
     * An exception partway through leaves only the screenshots added before it.
     */
    void loadScreenshots(OuyaMod mod) {
        try {
            Uri[] uris = service.getScreenshotUris(mod);
            if (uris == null || uris.length == 0) {
                return;
            }
            mod.clearScreenshots();
            for (Uri uri : uris) {
                ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "r");
                mod.addScreenshot(
                        uri.getLastPathSegment(),
                        BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor()));
                pfd.close();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Couldn't open screenshot", e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Couldn't open screenshot", e);
        } catch (IOException e) {
        }
    }

    void loadScreenshot(
            final OuyaModScreenshot screenshot,
            final OuyaModScreenshot.ImageLoadedListener listener) {
        // A screenshot that is already loaded is reported synchronously on the caller's thread,
        // without contacting the service.
        if (screenshot.getImage() != null) {
            listener.onLoaded(screenshot);
            return;
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    service.loadScreenshot(
                            screenshot,
                            new ScreenshotCallbackHolder.ScreenshotCallback() {
                                @Override
                                public void onBitmap(final Bitmap bitmap) throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The bitmap is stored before the listener runs, so
                                            // the listener sees the image. Any later call for the
                                            // same screenshot then takes the synchronous shortcut
                                            // above.
                                            screenshot.setImage(bitmap);
                                            listener.onLoaded(screenshot);
                                        }
                                    });
                                }

                                @Override
                                public void onFailure() throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailure(screenshot);
                                        }
                                    });
                                }
                            });
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to load screenshot", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFailure(screenshot);
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves the specified mod, writing its screenshots first.
     */
    void saveMod(final OuyaMod mod, final SaveListener listener) {
        // Only mods whose package matches the calling app's package can be saved. Any other mod
        // gets CONTENT_WRONG_APP through mainHandler, and nothing is queued.
        if (!mod.getPackage().equals(this.context.getPackageName())) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(mod, CONTENT_WRONG_APP, "Can't save a mod for another app");
                }
            });
            return;
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // Screenshots are written before service.save, and every written one is
                    // recorded. A failure at any step can then delete exactly the files this call
                    // created.
                    List<OuyaModScreenshot> screenshots = mod.getScreenshots();
                    final ArrayList<OuyaModScreenshot> savedScreenshots =
                        new ArrayList<OuyaModScreenshot>();
                    boolean error = false;
                    try {
                        for (OuyaModScreenshot screenshot : screenshots) {
                            // A screenshot without a decoded image fails the whole save with
                            // CONTENT_SCREENSHOT_SAVE_FAILED. Example: with three screenshots
                            // where the second has no image, the first is written, this throws,
                            // and the cleanup below deletes the first.
                            if (screenshot.getImage() == null) {
                                throw new IOException("Screenshot has no image: " + screenshot.getFilename());
                            }
                            Uri uri = service.createScreenshotFile(mod, screenshot.getFilename());
                            ParcelFileDescriptor pfd = contentResolver.openFileDescriptor(uri, "w");
                            FileOutputStream outputStream =
                                new FileOutputStream(pfd.getFileDescriptor());
                            // Written as JPEG at quality 75. A screenshot without a decoded image
                            // failed above, before its file was opened.
                            screenshot.getImage().compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
                            outputStream.close();
                            pfd.close();
                            // Added only after the stream and descriptor are closed, so cleanup
                            // targets only screenshot files that were fully written.
                            savedScreenshots.add(screenshot);
                        }
                        // A false result from save counts as an error, so the screenshots already
                        // written are deleted, just as after an IOException.
                        if (service.save(mod)) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(mod);
                                }
                            });
                        } else {
                            error = true;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, CONTENT_SAVE_FAILED, "Couldn't save mod");
                                }
                            });
                        }
                    } catch (IOException e) {
                        error = true;
                        Log.e(TAG, "Unable to save screenshot", e);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(
                                        mod, CONTENT_SCREENSHOT_SAVE_FAILED, e.getMessage());
                            }
                        });
                    }
                    // Cleanup on error
                    if (error) {
                        for (OuyaModScreenshot screenshot : savedScreenshots) {
                            service.deleteScreenshotFile(mod, screenshot.getFilename());
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to save mod", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * On success the mod is refreshed from the server before onDeleted runs. A RemoteException
     * from delete is reported directly on the action's thread, not posted.
     */
    void deleteMod(final OuyaMod mod, final DeleteListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean success = service.delete(mod);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                refreshMod(mod, new SingleSearchListener() {
                                    @Override
                                    public void onResult(OuyaMod refreshedMod) {
                                        listener.onDeleted(refreshedMod);
                                    }

                                    @Override
                                    public void onError(int error, String message) {
                                        // When the refresh fails, only the installed revision is
                                        // cleared locally. The latest revision is kept, because
                                        // the mod may still exist on the server.
                                        mod.setRevisions(null, mod.getLatestRevision());
                                        listener.onDeleted(mod);
                                    }
                                });
                            } else {
                                listener.onDeleteFailed(mod, CONTENT_DELETE_FAILED, "Delete failed");
                            }
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to delete mod", e);
                    listener.onDeleteFailed(mod, CONTENT_GENERAL_FAILURE, "Couldn't perform delete");
                }
            }
        });
    }

    /**
     * A fresh random UUID string is encrypted with the public key from init. The service receives
     * both the plain string and its encrypted form.
     */
    void publishMod(final OuyaMod mod, final PublishListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    String toSign = UUID.randomUUID().toString();
                    String signature = encrypt(toSign);
                    // A false return means the request was refused outright, so no callback will
                    // follow; that case is reported as CONTENT_GENERAL_FAILURE.
                    if (!service.publish(
                            mod,
                            toSign,
                            signature,
                            new PublishCallbackHolder.PublishCallback() {
                                @Override
                                public void onPublished(final OuyaMod mod) throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // This refreshes the mod instance that the service
                                            // passed back, which shadows the outer mod parameter.
                                            // If the refresh fails, that instance is marked
                                            // published and reported as a success anyway.
                                            refreshMod(mod, new SingleSearchListener() {
                                                @Override
                                                public void onResult(OuyaMod refreshedMod) {
                                                    listener.onSuccess(refreshedMod);
                                                }

                                                @Override
                                                public void onError(int error, String message) {
                                                    mod.setPublished(true);
                                                    listener.onSuccess(mod);
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onError(
                                        final OuyaMod mod,
                                        final int error,
                                        final String message,
                                        final Bundle extras) throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(mod, error, message, extras);
                                        }
                                    });
                                }
                            })) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(
                                        mod,
                                        CONTENT_GENERAL_FAILURE,
                                        "Unable to publish mod",
                                        null);
                            }
                        });
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to publish mod", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
                        }
                    });
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, "Unable to sign mod", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
                        }
                    });
                }
            }
        });
    }

    void unpublishMod(final OuyaMod mod, final UnpublishListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    service.unpublish(
                            mod,
                            new UnpublishCallbackHolder.UnpublishCallback() {
                                @Override
                                public void onUnpublished(
                                        final OuyaMod mod) throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Refreshes the instance the service passed back. If
                                            // the refresh fails, it is marked unpublished locally
                                            // and still reported as a success.
                                            refreshMod(mod, new SingleSearchListener() {
                                                @Override
                                                public void onResult(OuyaMod refreshedMod) {
                                                    listener.onSuccess(refreshedMod);
                                                }

                                                @Override
                                                public void onError(int error, String message) {
                                                    mod.setPublished(false);
                                                    listener.onSuccess(mod);
                                                }
                                            });
                                        }
                                    });
                                }

                                @Override
                                public void onError(
                                        final OuyaMod mod,
                                        final int error,
                                        final String message) throws RemoteException {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onError(mod, error, message);
                                        }
                                    });
                                }
                            });
                } catch (RemoteException e) {
                    Log.e(TAG, "Unable to unpublish mod", e);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    /**
     * Errors from getInstance, such as a missing algorithm or provider, propagate as
     * GeneralSecurityException. Any exception from init or doFinal is swallowed and gives a null
     * result instead.
     */
    String encrypt(String toEncrypt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // getBytes uses the platform default charset. Base64.DEFAULT wraps lines and adds a
            // trailing newline, so the encoded string contains line breaks.
            return Base64.encodeToString(cipher.doFinal(toEncrypt.getBytes()), Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Adapts SearchListener to calls expected to return one mod. A count other than 1 is only
     * logged and the first mod is used. An empty list goes to onError with code 2041.
     */
    public static abstract class SingleSearchListener implements SearchListener {
        public abstract void onResult(OuyaMod mod);

        @Override
        public final void onResults(List<OuyaMod> modsList, int totalResults) {
            // Example: three results log a warning, and the first mod is then used. Zero results
            // also log a warning and then go to onError without calling onResult.
            if (modsList.size() != 1) {
                Log.w(TAG, "Only expected 1 result, found " + modsList.size() +
                        ". Did you mean to use SearchListener instead?");
            }
            if (modsList.isEmpty()) {
                onError(2041, null);
                return;
            }
            onResult(modsList.get(0));
        }
    }

    /**
     * Swaps mainHandler to the looper of each newly created activity, and back to the application
     * context's looper when an activity is destroyed. Posted callbacks always use whichever
     * handler is current when they are posted.
     */
    private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            mainHandler = new Handler(activity.getMainLooper());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            mainHandler = new Handler(
                    context.getApplicationContext().getMainLooper());
        }

        @Override public void onActivityStarted(Activity activity) {}
        @Override public void onActivityResumed(Activity activity) {}
        @Override public void onActivityPaused(Activity activity) {}
        @Override public void onActivityStopped(Activity activity) {}
        @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    }

    /**
     * Each constant's name is sent to the service as the sort key, so renaming a constant changes
     * the request.
     */
    public enum SortMethod {
        Rating,
        CreatedAt,
        UpdatedAt
    }

    /** Listener for initialization and shutdown of OuyaContent */
    public interface InitializedListener {
        /**
         * onInitialized runs once per connection, plus once on registration if the service is
         * already connected. onDestroyed runs on every disconnect, including one triggered by
         * shutdown.
         */
        void onInitialized();
        void onDestroyed();
    }

    /** Listener for any mods retrieved through a search */
    public interface SearchListener {
        void onResults(List<OuyaMod> modsList, int totalResults);
        void onError(int error, String message);
    }

    /** Listener for a mod being saved to the disk */
    public interface SaveListener {
        void onSuccess(OuyaMod mod);
        void onError(OuyaMod mod, int error, String message);
    }

    /** Listener for a mod being deleted from the disk */
    public interface DeleteListener {
        void onDeleted(OuyaMod mod);
        void onDeleteFailed(OuyaMod mod, int error, String message);
    }

    public interface PublishListener {
        void onSuccess(OuyaMod mod);
        void onError(OuyaMod mod, int error, String message, Bundle extras);
    }

    public interface UnpublishListener {
        void onSuccess(OuyaMod mod);
        void onError(OuyaMod mod, int error, String message);
    }

    /** Listener for updates as a mod downloads */
    public interface DownloadListener {
        /**
         * percent stays between 0 and 100. onComplete receives either the refreshed mod or the
         * polled instance with local fixes applied.
         */
        void onProgress(OuyaMod mod, int percent);
        void onComplete(OuyaMod mod);
        void onFailed(OuyaMod mod);
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // A second connection that arrives while one is already held is ignored, so there is still
        // only one poller and one lifecycle registration.
        if (isInitialized()) {
            return;
        }
        service = ContentService.ContentServiceStub.asInterface(iBinder);

        // Started before listeners are notified and before queued actions run, so a download
        // queued by those actions is polled right away.
        progressPoller = new ProgressPoller();
        progressPoller.start();

        ((Application)this.context.getApplicationContext())
                .registerActivityLifecycleCallbacks(lifecycleCallbacks);

        try {
            // Availability is read once per connection. A failed call disables every method that
            // checks available.
            this.available = service != null && service.isAvailable();
        } catch (RemoteException e) {
            Log.e(TAG, "Unable to determine OuyaContent availability. Disabling.");
            this.available = false;
        }

        // notify initialize listeners before running queued actions
        for (InitializedListener initializedListener : initializedListeners) {
            initializedListener.onInitialized();
        }

        // Queued actions run after the listeners and see a non-null service. Before the first
        // connection, search, getInstalled and get refuse instead of queuing, so the queue holds
        // only the other runWhenInitialized callers.
        while(!pendingActions.isEmpty()) {
            Runnable action = pendingActions.remove();
            action.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        // Cleared first, so ProgressPoller exits on its next check and later calls queue instead
        // of running against a stale stub.
        service = null;

        for (InitializedListener initializedListener : initializedListeners) {
            initializedListener.onDestroyed();
        }

        // Queued actions are discarded, and their listeners receive no callback.
        pendingActions.clear();

        // The interrupt wakes the poller from its sleep, and it then returns.
        progressPoller.interrupt();
        progressPoller = null;

        ((Application)this.context.getApplicationContext())
                .unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Background thread that checks the progress of each registered download. It sleeps outside
     * the lock between passes, so addDownloadListener is only blocked while a pass is running.
     */
    private class ProgressPoller extends Thread {
        @Override
        public void run() {
            while (!this.isInterrupted()) {
                // Read once per pass, since a disconnect clears the field from another thread.
                final ContentService service = OuyaContent.this.service;
                if (service == null) {
                    return;
                }
                // Poll every half second
                synchronized (downloadListeners) {
                    Iterator<Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>>> iter =
                        downloadListeners.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>> entry =
                            iter.next();
                        final OuyaMod mod = entry.getKey();
                        ArrayList<WeakReference<DownloadListener>> refs = entry.getValue();
                        // Entries whose weak references were all removed on earlier passes are
                        // dropped here.
                        if (refs.size() == 0) {
                            iter.remove();
                            continue;
                        }
                        try {
                            // Get progress
                            final int percent = service.getDownloadProgress(mod);
                            Iterator<WeakReference<DownloadListener>> iter2 = refs.iterator();
                            while (iter2.hasNext()) {
                                WeakReference<DownloadListener> dlRef = iter2.next();
                                final DownloadListener listener = dlRef.get();
                                if (listener == null) {
                                    iter2.remove();
                                    continue;
                                }
                                // The progress value is read as follows: negative means failed, 0
                                // to 100 is a percentage, and above 100 means complete. The failed
                                // and complete cases remove the entry.
                                if (percent < 0) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onFailed(mod);
                                        }
                                    });
                                } else if (percent > 100) {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The refresh runs on the handler thread. By then the
                                            // entry has already been removed from the map, so no
                                            // further pass reports this download.
                                            refreshMod(mod, new SingleSearchListener() {
                                                @Override
                                                public void onResult(OuyaMod refreshedMod) {
                                                    listener.onComplete(refreshedMod);
                                                }

                                                @Override
                                                public void onError(int error, String message) {
                                                    // If the refresh fails, the download is treated as
                                                    // installed locally: the download id is cleared and
                                                    // the installed revision is set to the latest
                                                    // revision.
                                                    mod.setDownloadId((Long)null);
                                                    Integer latestRevision = mod.getLatestRevision();
                                                    mod.setRevisions(latestRevision, latestRevision);
                                                    listener.onComplete(mod);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProgress(mod, percent);
                                        }
                                    });
                                }
                            }
                            // Stop listening to completed and failed downloads
                            if (percent > 100 || percent < 0) {
                                // Removal happens only after every live listener in the entry was
                                // notified. A RemoteException skips this line, so the entry is
                                // polled again on the next pass.
                                iter.remove();
                            }
                        } catch (RemoteException e) {
                            Log.e(TAG, "Unable to get progress", e);
                        }
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The connection is gone
                    return;
                }
            }
        }
    }
}
