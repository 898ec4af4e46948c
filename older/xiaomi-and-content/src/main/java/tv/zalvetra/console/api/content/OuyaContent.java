/*
 * A process-wide client for a remote community-content service that finds, downloads, saves,
 * deletes, publishes and unpublishes mods over the IContentService binder interface. init binds
 * the service, and onServiceConnected stores the binder, starts a DownloadMonitor polling thread,
 * registers activity lifecycle callbacks, asks the service whether it is available, notifies
 * InitializedListeners and then runs tasks queued before the connection. Asynchronous operations
 * go through runWhenInitialized, and their results are posted through the shared handler, so
 * listeners are called on a main-looper thread. After delete, publish, unpublish and finished
 * downloads, refresh copies fresh server fields into the caller's OuyaMod before the listener is
 * told.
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

import tv.zalvetra.console.internal.IContentService;
import tv.zalvetra.console.internal.IImageLoadListener;
import tv.zalvetra.console.internal.IPublishListener;
import tv.zalvetra.console.internal.ISearchListener;
import tv.zalvetra.console.internal.IUnpublishListener;

/**
 * The class is its own ServiceConnection, so the single instance is the object passed to both
 * bindService and unbindService and receives the connect and disconnect callbacks.
 */
public class OuyaContent implements ServiceConnection {

    /**
     * Shared tag for every log line here, including those written from nested listeners and the
     * monitor thread.
     */
    private static final String logTag = OuyaContent.class.getSimpleName();

    /**
     * The constant's name, via toString, is the sort string sent to service.search; a null sort is
     * sent as Rating.
     */
    public enum SortMethod {
        Rating,
        CreatedAt,
        UpdatedAt
    }

    /**
     * For results that come back through a remote callback, both methods are posted to the handler
     * rather than called on the binder thread; total is the count the service reports, which
     * getInstalled and refresh set to the list size.
     */
    public interface SearchListener {
        public void onResults(List<OuyaMod> results, int total);

        public void onError(int code, String reason);
    }

    /**
     * Adapter for lookups that should match exactly one mod. A larger list only logs a warning,
     * and the first element is passed on. An empty list goes to onError with code 2041.
     */
    public abstract static class SingleSearchListener implements SearchListener {
        public abstract void onResult(OuyaMod result);

        @Override
        public final void onResults(List<OuyaMod> mods, int total) {
            // The warning is also logged for an empty list, just before the 2041 error below; for
            // 3 results it is logged and mods.get(0) is still delivered.
            if (mods.size() != 1) {
                Log.w(logTag, "Only expected 1 result, found " + mods.size() + ". Did you mean to use SearchListener instead?");
            }
            if (mods.isEmpty()) {
                onError(2041, null);
                return;
            }
            onResult(mods.get(0));
        }
    }

    /**
     * Driven by DownloadMonitor: onProgress for progress 0 to 100, onFailed for a negative value
     * and onComplete for a value above 100, each posted to the handler.
     */
    public interface DownloadListener {
        public void onProgress(OuyaMod mod, int progress);

        public void onFailed(OuyaMod mod);

        public void onComplete(OuyaMod mod);
    }

    /**
     * Error codes this class passes to listeners; the 2041 raised by SingleSearchListener and any
     * code the service returns are outside this set.
     */
    public static final int CONTENT_BAD_REQUEST = 1;
    public static final int CONTENT_SCREENSHOT_SAVE_FAILED = 2;
    public static final int CONTENT_GENERAL_FAILURE = 3;
    public static final int CONTENT_WRONG_APP = 4;
    public static final int CONTENT_SAVE_FAILED = 5;
    public static final int CONTENT_NOT_AVAILABLE = 6;
    public static final int CONTENT_DELETE_FAILED = 7;

    /**
     * Called by saveMod on the handler thread, once per save attempt.
     */
    public interface SaveListener {
        public void onSuccess(OuyaMod saved);

        public void onError(OuyaMod mod, int errorCode, String errorMessage);
    }

    /**
     * onDeleted is also called when the follow-up refresh fails, with the mod's installed revision
     * cleared.
     */
    public interface DeleteListener {
        public void onDeleted(OuyaMod deleted);

        public void onDeleteFailed(OuyaMod ouyaMod, int contentGeneralFailure, String s);
    }

    /**
     * data carries the service's metadata for remote errors and is null for errors raised in this
     * class.
     */
    public interface PublishListener {
        public void onSuccess(OuyaMod published);

        public void onError(OuyaMod ouyaMod, int contentGeneralFailure, String message, Bundle data);
    }

    /**
     * On success the mod passed in is marked unpublished when the refresh succeeds, and is passed
     * unchanged when the refresh fails.
     */
    public interface UnpublishListener {
        public void onSuccess(OuyaMod unpublished);

        public void onError(OuyaMod ouyaMod, int contentGeneralFailure, String message);
    }

    /**
     * Created when the class loads; with the private constructor, every caller shares the one
     * connection, handler, task queue and listener map.
     */
    private static final OuyaContent instance = new OuyaContent();

    public static OuyaContent getInstance() {
        return instance;
    }

    /**
     * Only the lifecycle callbacks exist after construction; context, handler, service and key
     * stay null until init and the connection.
     */
    private OuyaContent() {
        lifecycleCallbacks = new LifecycleHandlerUpdater();
    }

    /**
     * Binds the service and stores the context, resolver, a main-looper handler and the key; the
     * binder itself arrives later in onServiceConnected. The early return only applies once
     * connected, so a second call before the connection arrives binds again and overwrites these
     * fields.
     */
    public void init(Context context, PublicKey publicKey) {
        if (isInitialized()) {
            return;
        }
        // Connection callbacks are dispatched on the main thread, so when init runs there the
        // assignments below finish before onServiceConnected can use context.
        context.bindService(new Intent("tv.zalvetra.service.COMMUNITY_CONTENT"), this, Context.BIND_AUTO_CREATE);
        this.context = context;
        contentResolver = this.context.getContentResolver();
        // Starting handler, later replaced whenever an activity is created or destroyed.
        handler = new Handler(context.getMainLooper());
        this.publicKey = publicKey;
    }

    public interface InitializedListener {
        public void onInitialized();

        public void onDestroyed();
    }

    /**
     * A listener added while connected is called at once and also kept, so it hears later
     * onDestroyed and reconnect calls; adding the same listener twice makes it be called twice.
     */
    public void registerInitializedListener(InitializedListener listener) {
        if (service != null) {
            listener.onInitialized();
        }
        initializedListeners.add(listener);
    }

    public void unregisterInitializedListener(InitializedListener listener) {
        initializedListeners.remove(listener);
    }

    /**
     * Connected means the binder field is set; whether the service can serve requests is tracked
     * separately in available.
     */
    public boolean isInitialized() {
        return (service != null);
    }

    /**
     * When connected the task runs inline on the caller's thread; otherwise it waits in
     * pendingTasks and runs in FIFO order on the thread delivering onServiceConnected. A
     * disconnect clears the queue, so tasks queued then are dropped.
     */
    private void runWhenInitialized(Runnable r) {
        if (service == null) {
            pendingTasks.add(r);
        } else {
            r.run();
        }
    }

    /**
     * Releases the binding made in init. Unbinding does not call onServiceDisconnected, so a held
     * connection is torn down here, and a later init binds again.
     */
    public void shutdown() {
        context.unbindService(this);
        if (isInitialized()) {
            onServiceDisconnected(null);
        }
    }

    /**
     * Set only in onServiceConnected, so it is false before the first connection, and the calls
     * that check it fail at once instead of being queued.
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * These overloads fill the unset arguments of the five-argument search with a null category, a
     * limit of 0 and an offset of 0.
     */
    public void search(SortMethod sort, final SearchListener listener) {
        search(sort, null, 0, 0, listener);
    }

    public void search(SortMethod sort, int limit, final SearchListener listener) {
        search(sort, null, limit, 0, listener);
    }

    public void search(SortMethod sort, String category, final SearchListener listener) {
        search(sort, category, 0, 0, listener);
    }

    public void search(SortMethod sort, String category, int limit, final SearchListener listener) {
        search(sort, category, limit, 0, listener);
    }

    public void search(SortMethod sort, int limit, int offset, final SearchListener listener) {
        search(sort, null, limit, offset, listener);
    }

    /**
     * The availability check runs before queuing, so an unconnected call is reported as
     * CONTENT_NOT_AVAILABLE rather than waiting for the connection.
     */
    public void search(final SortMethod sort, final String category, final int limit, final int offset, final SearchListener listener) {
        if (!available) {
            listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    // The remote listener is invoked on a binder thread, so each callback is
                    // re-posted to the handler before reaching the caller's listener.
                    service.search(null, sort == null ? SortMethod.Rating.toString() : sort.toString(), category, limit, offset, new ISearchListener.Stub() {
                        @Override
                        public void onResults(final List mods, final int total) throws RemoteException {
                            handler.post(new Runnable() {
                                public void run() {
                                    listener.onResults(mods, total);
                                }
                            });
                        }

                        @Override
                        public void onError(final int errorCode, final String errorMessage) throws RemoteException {
                            handler.post(new Runnable() {
                                public void run() {
                                    listener.onError(errorCode, errorMessage);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    // A failed remote call is reported as CONTENT_BAD_REQUEST on the handler and
                    // logged.
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onError(CONTENT_BAD_REQUEST, "Unable to perform search");
                        }
                    });
                    Log.e(logTag, "Unable to search", e);
                }
            }
        });
    }

    /**
     * The remote call is synchronous inside the task, and the reported total is the list size, so
     * 4 installed mods give onResults(list, 4).
     */
    public void getInstalled(final SearchListener listener) {
        if (!available) {
            listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    final List installed = service.getInstalled((String) null);
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onResults(installed, installed.size());
                        }
                    });
                } catch (RemoteException e) {
                    handler.post(new Runnable() {
                        public void run() {
                            listener.onError(CONTENT_BAD_REQUEST, "Unable to get installed mods");
                        }
                    });
                    Log.e(logTag, "Unable to get installed mods", e);
                }
            }
        });
    }

    /**
     * Blocks the calling thread on the remote call. The availability check comes first, so before
     * any connection this returns null; the exception is reached only when available was set true
     * and the binder has since been cleared.
     */
    public List<OuyaMod> getInstalledSynchronous() {
        if (!available) {
            return null;
        }

        if (service == null) {
            throw new IllegalStateException("Cannot get installed mods without initializing OuyaContent service!");
        }

        try {
            return service.getInstalled((String) null);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to get installed mods", e);
        }

        return null;
    }

    /**
     * Looks up one mod by uuid through the service's asynchronous get, with both outcomes posted
     * to the handler.
     */
    public void get(final String uuid, final SearchListener listener) {
        if (!available) {
            listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
            return;
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    service.get(null, uuid, new ISearchListener.Stub() {
                        @Override
                        public void onResults(final List results, final int total) throws RemoteException {
                            handler.post(new Runnable() {
                                public void run() {
                                    listener.onResults(results, total);
                                }
                            });
                        }

                        @Override
                        public void onError(final int result, final String details) throws RemoteException {
                            handler.post(new Runnable() {
                                public void run() {
                                    listener.onError(result, details);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(logTag, "Unable to request mod", e);
                    listener.onError(CONTENT_GENERAL_FAILURE, "Couldn't make request");
                }
            }
        });
    }

    /**
     * Blocking lookup of a mod by uuid, with the same check order as getInstalledSynchronous; a
     * remote failure is logged and gives null.
     */
    public OuyaMod getLocal(String uuid) {
        if (!available) {
            return null;
        }

        if (service == null) {
            throw new IllegalStateException("Cannot get mod without initializing OuyaContent service!");
        }

        try {
            return service.getLocal((String) null, uuid);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to get local mod", e);
        }

        return null;
    }

    /**
     * Fetches the mod again by uuid and copies every field into the caller's existing object, so
     * references the caller already holds see the new values; it then reports that same object as
     * a one-item list with total 1. Errors, including 2041 for no match, go straight to the
     * listener.
     */
    void refresh(final OuyaMod mod, final SearchListener listener) {
        get(mod.getUUID(), new SingleSearchListener() {
            @Override
            public void onResult(OuyaMod result) {
                mod.setTitle(result.getTitle());
                mod.setUserRating(result.getUserRating());
                mod.setFlagged(result.isFlagged());
                mod.setRatingStats(result.getRatingCount(), result.getRatingAverage());
                mod.setDownloadId(result.getDownloadId());
                mod.setCategory(result.getCategory());
                mod.setDescription(result.getDescription());
                mod.setMetaData(result.getMetaData());
                mod.setPublished(result.isPublished());
                mod.setRevisions(result.getInstalledRevision(), result.getLatestRevision());
                mod.setTags(result.getTags());
                List<String> filenames = result.getFilenames();
                // Filenames and screenshots are cleared before copying, so they are replaced
                // rather than merged with the old ones.
                mod.clearFilenames();
                for (String filename : filenames) {
                    mod.addFilename(filename);
                }
                mod.clearScreenshots();
                for (OuyaModScreenshot screenshot : result.getScreenshots()) {
                    // A screenshot that carries a decoded image is copied as a local one;
                    // otherwise only its image URL, thumbnail URL and remote path are copied, for
                    // loading later.
                    if (screenshot.getImage() != null) {
                        mod.addScreenshot(screenshot.getFilename(), screenshot.getImage());
                    } else {
                        mod.addRemoteScreenshot(screenshot.getImageUrl(), screenshot.getThumbnailUrl(), screenshot.getRemotePath());
                    }
                }

                List<OuyaMod> list = new ArrayList<OuyaMod>();
                list.add(mod);
                listener.onResults(list, 1);
            }

            @Override
            public void onError(int result, String details) {
                listener.onError(result, details);
            }
        });
    }

    /**
     * Returns the service's download value, registering the listener only when that value is
     * non-zero; null means unavailable or a remote failure. The listener receives progress only
     * once the monitor thread polls this mod.
     */
    Long startDownload(final OuyaMod mod, final DownloadListener listener) {
        if (!available) {
            return null;
        }

        try {
            Long result = service.download(mod);
            // The Long is unboxed for the comparison, so a null from the service would throw here.
            if (result != 0L) {
                addDownloadListener(mod, listener);
            }
            return result;
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to initiate download", e);
        }

        return null;
    }

    /**
     * Listeners are held weakly, so registering does not keep them alive; once one is collected
     * the monitor drops it. The lock is the same map the monitor holds during each pass.
     */
    void addDownloadListener(OuyaMod mod, DownloadListener listener) {
        synchronized (downloadListeners) {
            WeakReference<DownloadListener> listenerReference = new WeakReference<DownloadListener>(listener);
            ArrayList<WeakReference<DownloadListener>> listenerList = downloadListeners.get(mod);
            if (listenerList == null) {
                listenerList = new ArrayList<WeakReference<DownloadListener>>();
                downloadListeners.put(mod, listenerList);
            }
            listenerList.add(listenerReference);
        }
    }

    /**
     * Asks the service for a new mod; null when unavailable or when the remote call fails.
     */
    public OuyaMod create() {
        if (!available) {
            return null;
        }

        try {
            return service.create();
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to create mod", e);
            return null;
        }
    }

    /**
     * True when the remote call returns without a RemoteException; the service's own outcome is
     * not reported back.
     */
    boolean stageForEdit(OuyaMod mod) {
        try {
            service.stageForEdit(mod);
            return true;
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to stage for edit", e);
            return false;
        }
    }

    /**
     * Failures are only logged; the caller gets no result.
     */
    void rate(OuyaMod mod) {
        try {
            service.rate(mod);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to rate mod", e);
        }
    }

    void flag(OuyaMod mod) {
        try {
            service.flag(mod);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to flag mod", e);
        }
    }

    /**
     * The service returns a Uri for the new file, which is opened read-write through the content
     * resolver; null when either step fails, and a missing binder throws.
     */
    ParcelFileDescriptor createFile(OuyaMod mod, String filename) {
        if (service == null) {
            throw new IllegalStateException("Cannot create file without initializing the OuyaContent service!");
        }
        try {
            Uri path = service.createFile(mod, filename);
            return contentResolver.openFileDescriptor(path, "rw");
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Unable to create file", e);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to create file", e);
        }
        return null;
    }

    /**
     * Same path as createFile, with the Uri opened read-only.
     */
    ParcelFileDescriptor openFile(OuyaMod mod, String file) {
        if (service == null) {
            throw new IllegalStateException("Cannot open a file without initializing the OuyaContent service!");
        }
        try {
            Uri path = service.openFile(mod, file);
            return contentResolver.openFileDescriptor(path, "r");
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Unable to open file", e);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to open file", e);
        }
        return null;
    }

    /**
     * Remote failures are only logged, so the caller cannot tell whether the file was removed.
     */
    void deleteFile(OuyaMod mod, String file) {
        if (service == null) {
            throw new IllegalStateException("Cannot delete file without initializing the OuyaContent service!");
        }
        try {
            service.deleteFile(mod, file);
        } catch (RemoteException e) {
            Log.e(logTag, "Unable to delete file", e);
        }
    }

    /**
     * Replaces the mod's screenshots only when the service returns at least one Uri, decoding each
     * file synchronously and naming it by the Uri's last path segment. If opening one fails, those
     * added before it stay on the mod.
     */
    void loadScreenshots(OuyaMod mod) {
        try {
            Uri[] screenshots = service.getScreenshots(mod);
            if (screenshots != null && screenshots.length != 0) {
                mod.clearScreenshots();
                for (Uri uri : screenshots) {
                    ParcelFileDescriptor file = contentResolver.openFileDescriptor(uri, "r");
                    mod.addScreenshot(uri.getLastPathSegment(), BitmapFactory.decodeFileDescriptor(file.getFileDescriptor()));
                    file.close();
                }
            }
        } catch (RemoteException e) {
            Log.e(logTag, "Couldn't open screenshot", e);
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Couldn't open screenshot", e);
        } catch (IOException e) {
            // empty
        }
    }

    /**
     * A screenshot that already has an image is reported at once, on the caller's thread, without
     * using the service.
     */
    void loadScreenshot(final OuyaModScreenshot screenshot, final OuyaModScreenshot.ImageLoadedListener listener) {
        if (screenshot.getImage() != null) {
            listener.onLoaded(screenshot);
            return;
        }
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    service.loadScreenshot(screenshot, new IImageLoadListener.Stub() {
                        @Override
                        public void onLoaded(final Bitmap data) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The image is set before the listener runs, so the listener
                                    // sees the loaded screenshot.
                                    screenshot.setImage(data);
                                    listener.onLoaded(screenshot);
                                }
                            });
                        }

                        @Override
                        public void onFailure() throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onFailure(screenshot);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(logTag, "Unable to load screenshot", e);
                    handler.post(new Runnable() {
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
     * Only mods belonging to this app's package may be saved; the package mismatch is posted as
     * CONTENT_WRONG_APP before any service use.
     */
    void saveMod(final OuyaMod mod, final SaveListener listener) {
        if (!mod.getPackage().equals(context.getPackageName())) {
            handler.post(new Runnable() {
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
                    boolean success;
                    List<OuyaModScreenshot> screenshots = mod.getScreenshots();
                    // Holds each screenshot written so far, so a failed save can delete them
                    // again. With three screenshots where the third has no image, the first two
                    // are written and added, the third throws, and both written files are then
                    // deleted.
                    ArrayList<OuyaModScreenshot> failedSaves = new ArrayList<OuyaModScreenshot>();
                    try {
                        // Screenshots are written before the mod record is saved. One with no
                        // loaded image fails the save before its file is opened.
                        for (OuyaModScreenshot screenshot : screenshots) {
                            if (screenshot.getImage() == null) {
                                throw new IOException("Screenshot has no image: " + screenshot.getFilename());
                            }
                            Uri uri = service.createScreenshot(mod, screenshot.getFilename());
                            ParcelFileDescriptor fd = contentResolver.openFileDescriptor(uri, "w");
                            FileOutputStream fout = new FileOutputStream(fd.getFileDescriptor());
                            // Each screenshot is written as JPEG at quality 75 into the stream
                            // opened for the service's Uri.
                            screenshot.getImage().compress(Bitmap.CompressFormat.JPEG, 75, fout);
                            fout.close();
                            fd.close();
                            failedSaves.add(screenshot);
                        }
                        // The mod record is saved only after every screenshot has been written.
                        if (service.save(mod)) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(mod);
                                }
                            });
                            success = true;
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, CONTENT_SAVE_FAILED, "Couldn't save mod");
                                }
                            });
                            success = false;
                        }
                    } catch (IOException e) {
                        Log.e(logTag, "Unable to save screenshot", e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(mod, CONTENT_SCREENSHOT_SAVE_FAILED, e.getMessage());
                            }
                        });
                        success = false;
                    }
                    // The cleanup also runs when service.save returns false, not only after a
                    // write error.
                    if (!success) {
                        for (OuyaModScreenshot screenshot : failedSaves) {
                            service.deleteScreenshot(mod, screenshot.getFilename());
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(logTag, "Unable to save mod", e);
                    handler.post(new Runnable() {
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
     * A successful delete is followed by a refresh. When the refresh fails, the installed revision
     * is cleared on the caller's mod while the latest revision is kept, and the delete is still
     * reported as done.
     */
    void deleteMod(final OuyaMod mod, final DeleteListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    final boolean deleted = service.delete(mod);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (deleted) {
                                refresh(mod, new SingleSearchListener() {
                                    @Override
                                    public void onResult(OuyaMod mod) {
                                        listener.onDeleted(mod);
                                    }

                                    @Override
                                    public void onError(int code, String reason) {
                                        mod.setRevisions(null, mod.getLatestRevision());
                                        listener.onDeleted(mod);
                                    }
                                });
                            } else {
                                listener.onDeleteFailed(mod, CONTENT_DELETE_FAILED, "Delete failed");
                            }
                        }
                    });
                } catch (RemoteException ex) {
                    Log.e(logTag, "Unable to delete mod", ex);
                    listener.onDeleteFailed(mod, CONTENT_GENERAL_FAILURE, "Couldn't perform delete");
                }
            }
        });
    }

    /**
     * A random UUID challenge and its encryption under the stored key are sent with the mod. A
     * false return from publish means the request was not accepted and is reported as a general
     * failure with a null bundle.
     */
    void publishMod(final OuyaMod mod, final PublishListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    final String challenge = UUID.randomUUID().toString();
                    String response = signData(challenge);
                    boolean success = service.publish(mod, challenge, response, new IPublishListener.Stub() {
                        @Override
                        public void onSuccess(final OuyaMod mod) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The refresh gives the listener the server's view of the mod;
                                    // when it fails the mod from the callback is marked published
                                    // locally and passed on.
                                    refresh(mod, new SingleSearchListener() {
                                        @Override
                                        public void onResult(OuyaMod result) {
                                            listener.onSuccess(result);
                                        }

                                        @Override
                                        public void onError(int code, String reason) {
                                            mod.setPublished(true);
                                            listener.onSuccess(mod);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onError(final OuyaMod mod, final int errorCode, final String errorMessage, final Bundle metadata) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, errorCode, errorMessage, metadata);
                                }
                            });
                        }
                    });
                    if (!success) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(mod, CONTENT_GENERAL_FAILURE, "Unable to publish mod", null);
                            }
                        });
                    }
                } catch (RemoteException e) {
                    Log.e(logTag, "Unable to publish mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
                        }
                    });
                } catch (GeneralSecurityException e) {
                    Log.e(logTag, "Unable to sign mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
                        }
                    });
                }
            }
        });
    }

    /**
     * The service reports the outcome only through the remote listener; a successful result is
     * refreshed and then forced to unpublished, in case the fetched record still shows it
     * published.
     */
    void unpublishMod(final OuyaMod mod, final UnpublishListener listener) {
        runWhenInitialized(new Runnable() {
            @Override
            public void run() {
                try {
                    service.unpublish(mod, new IUnpublishListener.Stub() {
                        @Override
                        public void onSuccess(final OuyaMod mod) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    refresh(mod, new SingleSearchListener() {
                                        @Override
                                        public void onResult(OuyaMod result) {
                                            result.setPublished(false);
                                            listener.onSuccess(result);
                                        }

                                        @Override
                                        public void onError(int code, String reason) {
                                            listener.onSuccess(mod);
                                        }
                                    });
                                }
                            });
                        }

                        @Override
                        public void onError(final OuyaMod mod, final int error, final String errorMessage) throws RemoteException {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onError(mod, error, errorMessage);
                                }
                            });
                        }
                    });
                } catch (RemoteException e) {
                    Log.e(logTag, "Unable to unpublish mod", e);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage());
                        }
                    });
                }
            }
        });
    }

    // Encrypts the data with the developer's public key; null if encryption fails
    String signData(String data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            return Base64.encodeToString(cipher.doFinal(data.getBytes()), Base64.DEFAULT);
        } catch (Exception ignored) {
        }
        return null;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        // A repeated connect while already connected is ignored, so the monitor and lifecycle
        // callbacks are set up once per connection.
        if (isInitialized()) {
            return;
        }
        this.service = IContentService.Stub.asInterface(service);
        // The monitor starts before availability is known; it only polls mods that have listeners.
        monitor = new DownloadMonitor();
        monitor.start();
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
        try {
            // Any RemoteException here marks the service unavailable, but listeners are still
            // notified and queued tasks still run.
            available = this.service != null && this.service.isAvailable();
        } catch (RemoteException ex) {
            Log.e(logTag, "Unable to determine OuyaContent availability. Disabling.");
            available = false;
        }
        // Listeners are told first, then queued tasks run in the order they were added.
        for (InitializedListener listener : initializedListeners) {
            listener.onInitialized();
        }
        while (!pendingTasks.isEmpty()) {
            pendingTasks.remove().run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing the binder first makes isInitialized false and makes the monitor exit on its
        // next pass. Also called by shutdown with a null name.
        service = null;
        for (InitializedListener listener : initializedListeners) {
            listener.onDestroyed();
        }
        pendingTasks.clear();
        // Interrupting wakes the monitor from its sleep so it stops without waiting the full 500
        // ms.
        monitor.interrupt();
        monitor = null;
        ((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    /**
     * Keeps the shared handler current: each created activity replaces it with one on that
     * activity's main looper, and a destroyed activity replaces it with one on the application's
     * main looper.
     */
    private class LifecycleHandlerUpdater implements Application.ActivityLifecycleCallbacks {
        public void onActivityCreated(Activity activity, Bundle inState) {
            handler = new Handler(activity.getMainLooper());
        }

        public void onActivityDestroyed(Activity activity) {
            handler = new Handler(context.getApplicationContext().getMainLooper());
        }

        public void onActivityPaused(Activity activity) { /* empty */ }

        public void onActivityResumed(Activity activity) { /* empty */ }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { /* empty */ }

        public void onActivityStarted(Activity activity) { /* empty */ }

        public void onActivityStopped(Activity activity) { /* empty */ }
    }

    /**
     * Polls every 500 ms while connected. Per pass, for each mod with live listeners it fetches
     * progress once and posts it: 40 gives onProgress(mod, 40), -1 gives onFailed, and 101 gives a
     * refresh then onComplete, with the entry removed. The map lock is held during the remote
     * calls, so addDownloadListener waits for a pass to end.
     */
    private class DownloadMonitor extends Thread {
        @Override
        public void run() {
            while (!isInterrupted()) {
                // Read once per pass, since a disconnect clears the field from another thread.
                final IContentService service = OuyaContent.this.service;
                if (service == null) {
                    return;
                }
                synchronized (downloadListeners) {
                    Iterator<Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>>> iterator = downloadListeners.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>> entry = iterator.next();
                        final OuyaMod mod = entry.getKey();
                        ArrayList<WeakReference<DownloadListener>> listenerList = entry.getValue();
                        // Entries whose listeners were all pruned are removed on the following
                        // pass.
                        if (listenerList.size() == 0) {
                            iterator.remove();
                            continue;
                        }
                        try {
                            // negative progress means failure, above 100 means the download finished
                            final int progress = service.getDownloadProgress(mod);
                            Iterator<WeakReference<DownloadListener>> listenerIterator = listenerList.iterator();
                            while (listenerIterator.hasNext()) {
                                WeakReference<DownloadListener> listenerReference = listenerIterator.next();
                                final DownloadListener listener = listenerReference.get();
                                if (listener == null) {
                                    listenerIterator.remove();
                                    continue;
                                }
                                if (progress < 0) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            listener.onFailed(mod);
                                        }
                                    });
                                } else if (progress > 100) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            refresh(mod, new SingleSearchListener() {
                                                @Override
                                                public void onResult(OuyaMod result) {
                                                    listener.onComplete(result);
                                                }

                                                @Override
                                                public void onError(int code, String reason) {
                                                    // With no fresh data the download is treated as
                                                    // installed: the download id is cleared and the
                                                    // installed revision set to the latest, so a latest
                                                    // of 5 gives revisions (5, 5).
                                                    mod.setDownloadId((Long) null);
                                                    Integer revision = mod.getLatestRevision();
                                                    mod.setRevisions(revision, revision);
                                                    listener.onComplete(mod);
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            listener.onProgress(mod, progress);
                                        }
                                    });
                                }
                            }
                            // A finished or failed download is removed after every listener has
                            // been notified once.
                            if (progress > 100 || progress < 0) {
                                iterator.remove();
                            }
                        } catch (RemoteException ex) {
                            // The entry stays in the map, so the same mod is polled again on the
                            // next pass.
                            Log.e(logTag, "Unable to get progress", ex);
                        }
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                    // The connection is gone
                    return;
                }
            }
        }
    }

    private Context context;
    private ContentResolver contentResolver;
    /**
     * Target for every listener callback; replaced by the lifecycle callbacks on the main thread
     * while other threads read it.
     */
    private Handler handler;
    /**
     * Null means not connected; written on connect and disconnect and read by the monitor thread.
     */
    private IContentService service;
    private DownloadMonitor monitor;
    private LifecycleHandlerUpdater lifecycleCallbacks;
    /**
     * Tasks waiting for the connection; used without a lock, filled by runWhenInitialized and
     * emptied on connect or cleared on disconnect.
     */
    private Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
    private ArrayList<InitializedListener> initializedListeners = new ArrayList<InitializedListener>();
    /**
     * Download listeners per mod, guarded by locking this map itself in both addDownloadListener
     * and the monitor.
     */
    private final HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>> downloadListeners = new HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>>();
    private boolean available;
    /**
     * Used only by signData to encrypt the publish challenge.
     */
    private PublicKey publicKey;
}
