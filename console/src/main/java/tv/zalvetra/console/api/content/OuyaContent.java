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

import tv.zalvetra.console.internal.AchievementSigner;
import tv.zalvetra.console.internal.CommunityContentService;
import tv.zalvetra.console.internal.ICCPublishListener;
import tv.zalvetra.console.internal.ICCUnpublishListener;
import tv.zalvetra.console.internal.ProgressListener;
import tv.zalvetra.console.internal.ScreenshotCallback;

/**
 * <p>
 * OuyaContent is a class designed to allow easy access to searching, browsing,
 * downloading and uploading content. Namely, consume mods for an existing
 * "mod-aware" game, or even upload your own mods for download.
 * </p>
 * 
 * <p>
 * *** There are two very important notes for this class: 1) You need to call
 * the {@link #init(Context, PublicKey)} method early on in the lifecycle of the
 * app. It should be called in your Application's onCreate() method, if
 * possible, so it's available at all times. You can call it in your activity's
 * onCreate() method if you're not using a custom Application. 2) Prior to
 * calling {@link #shutdown()} for this class, you should make sure that all
 * your mod-related activities are shutdown.
 * </p>
 * 
 */
public class OuyaContent implements ServiceConnection {
	/**
	 * The error code that indicates a bad request.
	 */
	static final public int CONTENT_BAD_REQUEST = 1;

	/**
	 * The error code that's returned when a screenshot save fails.
	 */
	static final public int CONTENT_SCREENSHOT_SAVE_FAILED = 2;

	/**
	 * The error code that's returned when something failed during a request.
	 * This is sort of a "catch-all" event.
	 */
	static final public int CONTENT_GENERAL_FAILURE = 3;

	/**
	 * The error code that indicates a mod is for the wrong application.
	 */
	static final public int CONTENT_WRONG_APP = 4;

	/**
	 * The error code that indicates a descriptor save failed.
	 */
	static final public int CONTENT_SAVE_FAILED = 5;

	/**
	 * The error code that indicates the application cannot use Ouya Content at
	 * this time.
	 */
	static final public int CONTENT_NOT_AVAILABLE = 6;

	/**
	 * The error code that indicates the delete failed.
	 */
	static final public int CONTENT_DELETE_FAILED = 7;

	/**
	 * Created eagerly; all state lives on this single instance, reached through getInstance.
	 */
	private final static OuyaContent instance = new OuyaContent();

	private Context context;
	private ContentResolver contentResolver;

	private CommunityContentService service;
	/**
	 * Runnables waiting for the service connection. They run in FIFO order on connect and are
	 * discarded on disconnect.
	 */
	private Queue<Runnable> pendingTasks = new LinkedList<Runnable>();
	private ArrayList<InitializedListener> initializedListeners = new ArrayList<InitializedListener>();
	private boolean available;
	private PublicKey publicKey;
	private LifecycleCallbacks lifecycleCallbacks;

	/**
	 * Guarded by its own monitor because the poller thread walks it while other threads add to it.
	 */
	private final HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>> downloadListeners = new HashMap<OuyaMod, ArrayList<WeakReference<DownloadListener>>>();
	private Handler handler;
	private ProgressPoller progressPoller;


	/**
	   * Get the global {@link OuyaContent} instance.
	   * 
	   * @return {@link OuyaContent} instance
	   */
	public static OuyaContent getInstance() {
		return instance;
	}

	/**
	 * Constructs an OuyaContent object to allow queries from the OUYA content
	 * service.
	 * 
	 */
	private OuyaContent() {
		lifecycleCallbacks = new LifecycleCallbacks();
	}

	/**
	 * Returns early only once the service is connected. The handler targets the main looper, so
	 * results are delivered on the main thread.
	 */
	public void init(Context context, PublicKey publicKey) {
		if (isInitialized()) {
			return;
		}
		Intent intent = new Intent();
		intent.setClassName("tv.zalvetra", "tv.zalvetra.console.api.content.CommunityContentService");
		context.bindService(intent, this, Context.BIND_AUTO_CREATE);
		this.context = context;
		contentResolver = this.context.getContentResolver();
		handler = new Handler(context.getMainLooper());
		this.publicKey = publicKey;
		AchievementSigner.getInstance().setPublicKey(publicKey);
	}

	/**
	 * Registers an InitializedListener for the OuyaContent component.
	 * OnInitialized is called immediately if the component has already been
	 * initialized.
	 * 
	 * @param listener
	 */
	public void registerInitializedListener(InitializedListener listener) {
		// A listener registered after connection gets onInitialized at once and is still kept. It
		// therefore also receives onDestroyed, and onInitialized again on any later reconnect.
		if (service != null) {
			listener.onInitialized();
		}
		initializedListeners.add(listener);
	}

	/**
	 * Unregisters an InitializedListener from the OuyaContent component.
	 * 
	 * @param listener
	 */
	public void unregisterInitializedListener(InitializedListener listener) {
		initializedListeners.remove(listener);
	}


	public boolean isInitialized() {
		return service != null;
	}

	/**
	 * Before connection the task is queued. Afterwards it runs synchronously on the calling
	 * thread, so the work inside must not assume a background thread.
	 */
	private void runWhenReady(Runnable runnable) {
		if (service == null) {
			pendingTasks.add(runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Shutdown the OuyaContent component by unbinding from the content service.
	 */
	public void shutdown() {
		// Does nothing before connection. Unbinding does not call onServiceDisconnected, so the
		// connection is torn down here, and a later init binds again.
		if (!isInitialized()) {
			return;
		}
		context.unbindService(this);
		onServiceDisconnected(null);
	}

	/**
	 * If the OuyaContent component is available to use at the moment.
	 * 
	 * @return true if OuyaContent is available
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Ordered search methods for mods.
	 */
	public enum SortMethod {
		/**
		 * Sort according to the average rating
		 */
		Rating, /**
		 * Sort according to the date on which the mod was created
		 */
		CreatedAt, /**
		 * Sort according to the last updated time of the mod.
		 */
		UpdatedAt
	}

	/**
	 * Searches mods in the given sort order.
	 * 
	 * @param listener
	 *            Listener to process searched mods.
	 */
	public void search(final SortMethod sort, final SearchListener listener) {
		search(sort, null, 0, 0, listener);
	}

	/**
	 * Searches mods in the given sort order.
	 * 
	 * @param limit
	 *            Number of mods to return.
	 * @param listener
	 *            Listener to process searched mods.
	 */
	public void search(final SortMethod sort, final int limit, final SearchListener listener) {
		search(sort, null, limit, 0, listener);
	}

	/**
	 * Searches mods in the given sort order.
	 * 
	 * @param category
	 *            Category to search.
	 * @param listener
	 *            Listener to process searched mods.
	 */
	public void search(final SortMethod sort, final String category, final SearchListener listener) {
		search(sort, category, 0, 0, listener);
	}

	/**
	 * Searches mods in the given sort order.
	 * 
	 * @param category
	 *            Category to search.
	 * @param limit
	 *            Number of mods to return.
	 * @param listener
	 *            Listener to process searched mods.
	 */
	public void search(final SortMethod sort, final String category, final int limit, final SearchListener listener) {
		search(sort, category, limit, 0, listener);
	}

	/**
	 * Searches mods in the given sort order.
	 * 
	 * @param limit
	 *            Number of mods to return.
	 * @param offset
	 *            Offset from the first 0-based object.
	 * @param listener
	 *            Listener to process searched mods.
	 */
	public void search(final SortMethod sort, final int limit, final int offset, final SearchListener listener) {
		search(sort, null, limit, offset, listener);
	}

	/**
	 * Searches mods in the given sort order.
	 * 
	 * @param category
	 *            Category to search.
	 * @param limit
	 *            Number of mods to return.
	 * @param offset
	 *            Offset from the first 0-based object.
	 * @param listener
	 *            Listener to process searched mods.
	 */
	public void search(final SortMethod sort, final String category, final int limit, final int offset, final SearchListener listener) {
		// The available flag is false until the first connection. Requests made before then fail
		// at once with CONTENT_NOT_AVAILABLE rather than being queued.
		if (!available) {
			// Tell the client we're not doing a search if we're not available
			listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
			return;
		}
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					// A null sort falls back to Rating.
					String sortStr = (sort != null) ? sort.toString() : SortMethod.Rating.toString();
					// Binder callbacks arrive off the main thread. Each one is posted through
					// handler before it reaches the client listener.
					service.search(null, sortStr, category, limit, offset,
							new ProgressListener.ProgressListenerStub() {
								@Override
								public void onResults(final List<OuyaMod> mods, final int totalResults) throws RemoteException {
									handler.post(new Runnable() {
										@Override
										public void run() {
											listener.onResults(mods, totalResults);
										}
									});
								}

								@Override
								public void onError(final int errorCode, final String errorMessage) throws RemoteException {
									handler.post(new Runnable() {
										@Override
										public void run() {
											listener.onError(errorCode, errorMessage);
										}
									});
								}

							}, 2);
				} catch (RemoteException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(CONTENT_BAD_REQUEST, "Unable to perform search");
						}
					});
					Log.e("OuyaContent", "Unable to search", e);
				}
			}
		});
	}

	/**
	 * Gather the set of all installed mods.
	 * 
	 * @param listener
	 *            Listener that returns the list of mods (one batch).
	 */
	public void getInstalled(final SearchListener listener) {
		if (!available) {
			// Tell the client we're not doing a search if we're not available
			listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
			return;
		}
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					// The size of the returned list is passed as its total.
					final List<OuyaMod> curInstalled = service.getInstalled(null, 2);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onResults(curInstalled, curInstalled.size());
						}
					});
				} catch (RemoteException e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(CONTENT_BAD_REQUEST, "Unable to get installed mods");
						}
					});
					Log.e("OuyaContent", "Unable to get installed mods", e);
				}
			}
		});
	}

	/**
	 * Get a list of mods installed on the local device.
	 * 
	 * @return The list of installed mods. May be null if OuyaContent is not
	 *         available or the request fails.
	 */
	public List<OuyaMod> getInstalledSynchronous() {
		// The unavailable case returns null before the service check. The exception is thrown only
		// when available is true but the service is gone.
		if (!available) {
			return null;
		}
		if (null == service) {
			throw new IllegalStateException("Cannot get installed mods without initializing OuyaContent service!");
		}
		try {
			return service.getInstalled(null, 2);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to get installed mods", e);
			return null;
		}
	}

	/**
	 * Request a specific mod by its UUID.
	 * 
	 * @param uuid
	 *            Unique identifier for a content object.
	 * @param listener
	 *            Callback that receives the result.
	 */
	public void get(final String uuid, final SearchListener listener) {
		if (!available) {
			// Tell the client we're not doing a search if we're not available
			listener.onError(CONTENT_NOT_AVAILABLE, "OuyaContent not available");
			return;
		}
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					service.get(null, uuid, new ProgressListener.ProgressListenerStub() {
						@Override
						public void onResults(final List<OuyaMod> mods, final int totalResults) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onResults(mods, totalResults);
								}
							});
						}

						@Override
						public void onError(final int errorCode, final String errorMessage) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(errorCode, errorMessage);
								}
							});
						}
					}, 2);
				} catch (RemoteException e) {
					Log.e("OuyaContent", "Unable to request mod", e);
					// This failure calls the listener directly on whichever thread ran the task,
					// not through handler.
					listener.onError(CONTENT_GENERAL_FAILURE, "Couldn't make request");
				}
			}
		});
	}

	/**
	 * Gather the latest disk version of mod. Synchronous in that it will block.
	 * NOTE: The OuyaContent initialize method must be called prior to calling
	 * this.
	 * 
	 * @param uuid
	 *            The UUID of the object.
	 */
	public OuyaMod getLocal(String uuid) {
		if (!available) {
			return null;
		}
		if (null == service) {
			throw new IllegalStateException("Cannot get mod without initializing OuyaContent service!");
		}
		try {
			return service.getLocal(null, uuid, 2);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to get local mod", e);
			return null;
		}
	}

	/**
	 * Update the given mod with the latest info from the content service and
	 * hand it to the listener.
	 * 
	 * @param mod
	 *            The instance of OuyaMod to be updated.
	 */
	void refreshMod(final OuyaMod mod, final SearchListener listener) {
		get(mod.getUUID(), new SingleSearchListener() {
			@Override
			public void onResult(OuyaMod searchedMod) {
				mod.setTitle(searchedMod.getTitle());
				mod.setUserRating(searchedMod.getUserRating());
				mod.setFlagged(searchedMod.isFlagged());
				mod.setRating(searchedMod.getRatingCount(), searchedMod.getRatingAverage());
				mod.setDownloadId(searchedMod.getDownloadId());
				mod.setCategory(searchedMod.getCategory());
				mod.setDescription(searchedMod.getDescription());
				mod.setMetaData(searchedMod.getMetaData());
				mod.setPublished(searchedMod.isPublished());
				mod.setRevisions(searchedMod.getInstalledRevision(), searchedMod.getLatestRevision());
				mod.setTags(searchedMod.getTags());

				List<String> oldFileNames = searchedMod.getFilenames();
				mod.clearFilenames();
				for (String filename : oldFileNames) {
					mod.addFilename(filename);
				}

				mod.clearScreenshots();
				for (OuyaModScreenshot screenshot : searchedMod.getScreenshots()) {
					if (screenshot.getImage() != null) {
						mod.addLoadedScreenshot(screenshot.getUuid(), screenshot.getImage());
					} else {
						mod.addRemoteScreenshot(screenshot.getType(), screenshot.getThumbnailUrl(), screenshot.getImageUrl());
					}
				}
				List<OuyaMod> mods = new ArrayList<OuyaMod>();
				mods.add(mod);
				listener.onResults(mods, 1);
			}

			@Override
			public void onError(int errorCode, String errorMessage) {
				listener.onError(errorCode, errorMessage);
			}
		});
	}

	/**
	 * Returns null when the mod is unpublished (after calling onFailed), when the component is
	 * unavailable, or on a remote error. A zero id is returned as is, but no listener is
	 * registered for it.
	 */
	Long startDownload(OuyaMod mod, DownloadListener listener) {
		if (!mod.isPublished()) {
			listener.onFailed(mod);
			return null;
		}
		if (available) {
			try {
				long downloadId = service.download(mod);
				if (downloadId != 0) {
					addDownloadListener(mod, listener);
				}
				return downloadId; // Return the ID for tracking
			} catch (RemoteException e) {
				Log.e("OuyaContent", "Unable to initiate download", e);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Adding the same listener twice stores it twice, so it gets every callback twice. Only a weak
	 * reference is held, so the caller must keep the listener alive for progress to arrive.
	 */
	void addDownloadListener(OuyaMod mod, DownloadListener listener) {
		synchronized (downloadListeners) {
			WeakReference<DownloadListener> listenerReference = new WeakReference<DownloadListener>(listener);
			ArrayList<WeakReference<DownloadListener>> modListeners = downloadListeners.get(mod);
			if (modListeners == null) {
				modListeners = new ArrayList<WeakReference<DownloadListener>>();
				downloadListeners.put(mod, modListeners);
			}
			modListeners.add(listenerReference);
		}
	}

	/**
	 * Factory method for the creation and initialization of a new Mod. You
	 * should call this instead of creating the mod yourself.
	 * 
	 * @return Newly initialized mod.
	 */
	public OuyaMod create() {
		if (available) {
			try {
				return service.create(2);
			} catch (RemoteException e) {
				Log.e("OuyaContent", "Unable to create mod", e);
				return null;
			}
		} else {
			return null;
		}
	}

	boolean stageForEdit(OuyaMod mod) {
		try {
			service.stageForEdit(mod);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to stage for edit", e);
			return false;
		}
		return true;
	}

	void rateMod(final OuyaMod mod) {
		try {
			service.rate(mod);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to rate mod", e);
		}
	}

	void flagMod(final OuyaMod mod) {
		try {
			service.flag(mod);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to flag mod", e);
		}
	}

	/**
	 * Opens the file read-write. Returns null on failure; the caller owns the descriptor and must
	 * close it.
	 */
	ParcelFileDescriptor createFileDescriptor(final OuyaMod mod, final String fullFilename) {
		if (null == service) {
			throw new IllegalStateException("Cannot create file without initializing the OuyaContent service!");
		}
		try {
			Uri imageUri = service.createFile(mod, fullFilename);
			return contentResolver.openFileDescriptor(imageUri, "rw");
		} catch (FileNotFoundException e) {
			Log.e("OuyaContent", "Unable to create file", e);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to create file", e);
		}
		return null;
	}

	/**
	 * Opens the file read-only. Returns null when the service gives no URI or the open fails; the
	 * caller owns the descriptor.
	 */
	ParcelFileDescriptor openFileDescriptor(final OuyaMod mod, final String fullFilename) {
		if (null == service) {
			throw new IllegalStateException("Cannot open a file without initializing the OuyaContent service!");
		}
		try {
			Uri imageUri = service.openFile(mod, fullFilename);
			if (imageUri == null) {
				return null;
			}
			return contentResolver.openFileDescriptor(imageUri, "r");
		} catch (FileNotFoundException e) {
			Log.e("OuyaContent", "Unable to open file", e);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to open file", e);
		}
		return null;
	}

	void deleteFile(final OuyaMod mod, final String fullFilename) {
		if (null == service) {
			throw new IllegalStateException("Cannot delete file without initializing the OuyaContent service!");
		}
		try {
			service.deleteFile(mod, fullFilename);
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to delete file", e);
		}
	}

	/**
	 * Existing screenshots are cleared only when the service returns at least one URI, so an empty
	 * or null result keeps them. An exception partway through leaves only the screenshots loaded
	 * so far. The last path segment of each URI becomes the screenshot id.
	 */
	void loadScreenshots(final OuyaMod mod) {
		try {
			Uri[] fileUris = service.getScreenshotUris(mod);
			if ((fileUris != null) && fileUris.length != 0) {
				mod.clearScreenshots();
				for (Uri uri : fileUris) {
					ParcelFileDescriptor jpegDescriptor = contentResolver.openFileDescriptor(uri, "r");
					Bitmap jpegBitmap = BitmapFactory.decodeFileDescriptor(jpegDescriptor.getFileDescriptor());
					String filename = uri.getLastPathSegment();
					mod.addLoadedScreenshot(filename, jpegBitmap);
					jpegDescriptor.close();
				}
			}
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Couldn't open screenshot", e);
		} catch (FileNotFoundException e) {
			Log.e("OuyaContent", "Couldn't open screenshot", e);
		} catch (IOException e) {
		}
	}

	void loadScreenshot(final OuyaModScreenshot screenshot, final OuyaModScreenshot.ImageLoadedListener listener) {
		// An image already in memory is reported synchronously on the caller's thread. Otherwise
		// the callback arrives through handler, and the image is set before the listener runs.
		if (screenshot.getImage() != null) {
			listener.onLoaded(screenshot);
			return;
		}
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					service.loadScreenshot(screenshot, new ScreenshotCallback.ScreenshotCallbackStub() {

						@Override
						public void onScreenshotLoaded(Bitmap image) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									screenshot.setImage(image);
									listener.onLoaded(screenshot);
								}
							});
						}

						@Override
						public void onScreenshotFailed() throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onFailure(screenshot);
								}
							});
						}
					});
				} catch (RemoteException e) {
					Log.e("OuyaContent", "Unable to load screenshot", e);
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
	 * A mod whose package differs from this app's package is rejected before any work is queued.
	 */
	void saveMod(final OuyaMod mod, final SaveListener listener) {
		// The rejection is posted, so even this failure reaches the listener asynchronously.
		if (!mod.getPackage().equals(context.getPackageName())) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					listener.onError(mod, CONTENT_WRONG_APP, "Can't save a mod for another app");
				}
			});
			return;
		}

		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					// Save each screenshot up one by one into the CC directory
					List<OuyaModScreenshot> screenshots = mod.getScreenshots();
					// Records each screenshot written so far, so a failed save removes exactly
					// those files.
					ArrayList<OuyaModScreenshot> savedScreenshots = new ArrayList<OuyaModScreenshot>();

					boolean failed = false;

					try {
						for (OuyaModScreenshot screenshot : screenshots) {
							// A screenshot with no loaded image fails the save before its file is
							// opened.
							if (screenshot.getImage() == null) {
								throw new IOException("Screenshot has no image: " + screenshot.getUuid());
							}
							Uri uri = service.createScreenshotFile(mod, screenshot.getUuid());
							ParcelFileDescriptor descriptor = contentResolver.openFileDescriptor(uri, "w");
							FileOutputStream outputStream = new FileOutputStream(descriptor.getFileDescriptor());
							// Each screenshot is written as JPEG at quality 75 before save is
							// called, so the files already exist when the service saves.
							screenshot.getImage().compress(Bitmap.CompressFormat.JPEG, 75, outputStream);
							outputStream.close();
							descriptor.close();
							savedScreenshots.add(screenshot);
						}

						boolean saved = service.save(mod);

						if (saved) {
							failed = false;
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onSuccess(mod);
								}
							});
						} else {
							failed = true;
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(mod, CONTENT_SAVE_FAILED, "Couldn't save mod");
								}
							});
						}
					} catch (IOException e) {
						failed = true;
						Log.e("OuyaContent", "Unable to save screenshot", e);
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onError(mod, CONTENT_SCREENSHOT_SAVE_FAILED, e.getMessage());
							}
						});
					}

					// If we failed for any reason, remove all tracks of the new
					// screenshot
					if (failed) {
						// Cleanup runs only after an IOException or a save that returned false. A
						// RemoteException goes straight to the outer catch, and any files already
						// written stay.
						for (OuyaModScreenshot screenshot : savedScreenshots) {
							service.deleteScreenshotFile(mod, screenshot.getUuid());
						}
					}
				} catch (RemoteException e) {
					Log.e("OuyaContent", "Unable to save mod", e);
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

	void deleteMod(final OuyaMod mod, final DeleteListener listener) {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					final boolean deleted = service.delete(mod);
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (deleted) {
								refreshMod(mod, new SingleSearchListener() {
									@Override
									public void onResult(OuyaMod mod) {
										listener.onDeleted(mod);
									}

									@Override
									public void onError(int errorCode, String errorMessage) {
										// If the refresh fails, the installed revision is cleared
										// locally, so the mod reads as not installed while keeping
										// its latest revision.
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
					Log.e("OuyaContent", "Unable to delete mod", e);
					// This failure calls the listener directly on whichever thread ran the task,
					// not through handler.
					listener.onDeleteFailed(mod, CONTENT_GENERAL_FAILURE, "Couldn't perform delete");
				}
			}
		});
	}

	void publishMod(final OuyaMod mod, final PublishListener listener) {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					// A new random UUID is signed on each attempt and sent with its signature. A
					// signing failure and a false return from publish both reach the listener as
					// CONTENT_GENERAL_FAILURE.
					String uuid = UUID.randomUUID().toString();
					String signature = AchievementSigner.getInstance().sign(uuid.getBytes());
					if (!service.publish(mod, uuid, signature, new ICCPublishListener.ICCPublishListenerStub() {
						@Override
						public void onModPublishResult(final OuyaMod mod, final int errorCode, final String errorMessage, final Bundle extraInfo) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(mod, errorCode, errorMessage, extraInfo);
								}
							});
						}
						@Override
						public void onModPublished(final OuyaMod mod) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshMod(mod, new SingleSearchListener() {
										@Override
										public void onResult(OuyaMod updatedMod) {
											listener.onSuccess(updatedMod);
										}

										@Override
										public void onError(int errorCode, String errorMessage) {
											// This could happen if the refresh
											// fails for some reason, so we
											// fall
											// back to the old result.
											mod.setPublished(true);
											listener.onSuccess(mod);
										}
									});
								}
							});
						}
					})) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onError(mod, CONTENT_GENERAL_FAILURE, "Unable to publish mod", null);
							}
						});
					}
				} catch (RemoteException e) {
					Log.e("OuyaContent", "Unable to publish mod", e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(mod, CONTENT_GENERAL_FAILURE, e.getMessage(), null);
						}
					});
				} catch (GeneralSecurityException e) {
					Log.e("OuyaContent", "Unable to sign mod", e);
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

	void unpublishMod(final OuyaMod mod, final UnpublishListener listener) {
		runWhenReady(new Runnable() {
			@Override
			public void run() {
				try {
					// Success triggers a refresh. If the refresh fails, the mod is marked
					// unpublished locally and still reported as a success.
					service.unpublish(mod, new ICCUnpublishListener.ICCUnpublishListenerStub() {
						@Override
						public void onModUnpublishResult(final OuyaMod mod, final int errorCode, final String errorMessage) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError(mod, errorCode, errorMessage);
								}
							});
						}

						@Override
						public void onModUnpublished(final OuyaMod mod) throws RemoteException {
							handler.post(new Runnable() {
								@Override
								public void run() {
									refreshMod(mod, new SingleSearchListener() {
										@Override
										public void onResult(OuyaMod updatedMod) {
											listener.onSuccess(updatedMod);
										}

										@Override
										public void onError(int errorCode, String errorMessage) {
											// This could happen if the refresh
											// fails for some reason, so we fall
											// back to the old result.
											mod.setPublished(false);
											listener.onSuccess(mod);
										}
									});
								}
							});
						}
					});
				} catch (RemoteException e) {
					Log.e("OuyaContent", "Unable to unpublish mod", e);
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

	@Override
	public void onServiceConnected(ComponentName className, IBinder service) {
		// A second connection callback is ignored while a service is held, so the poller and
		// lifecycle callbacks are set up only once per connection.
		if (isInitialized()) {
			return;
		}
		this.service = CommunityContentService.Stub.asInterface(service);
		// Each connection starts a new poller, and the disconnect callback interrupts it.
		// Registering the lifecycle callbacks requires the application context to be an
		// Application.
		progressPoller = new ProgressPoller();
		progressPoller.start();
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(lifecycleCallbacks);
		try {
			// this boolean can be returned by an IPC call, so it's possible for
			// it to be false.
			available = (null != this.service) && this.service.isAvailable();
		} catch (RemoteException e) {
			Log.e("OuyaContent", "Unable to determine OuyaContent availability. Disabling.");
			available = false;
		}

		// Listeners hear of the connection only after availability is known, so isAvailable
		// already gives its final value inside onInitialized.
		for (InitializedListener listener : initializedListeners) {
			listener.onInitialized();
		}

		// Tasks run in the order they were queued, on the thread delivering this callback. The
		// service and availability are already set, so a task that calls runWhenReady again runs
		// at once instead of being queued again.
		while (!pendingTasks.isEmpty()) {
			Runnable task = pendingTasks.remove();
			task.run();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// Queued tasks are dropped without any callback to their listeners. The available flag is
		// left unchanged, so later requests may pass the availability check and wait in the queue
		// until the next connection.
		this.service = null;
		for (InitializedListener listener : initializedListeners) {
			listener.onDestroyed();
		}
		pendingTasks.clear();
		progressPoller.interrupt();
		progressPoller = null;
		((Application) context.getApplicationContext()).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
	}

	/**
	 * Callback used to bring back search results for mods from the store. These
	 * will get served up on the UI thread via a message queue.
	 */
	public interface SearchListener {
		/**
		 * Success.
		 * 
		 * @param mods
		 *            The mods in this batch.
		 * @param totalResults
		 *            The number of results in this batch
		 */
		public void onResults(List<OuyaMod> mods, int totalResults);

		/**
		 * Request failed.
		 * 
		 * @param errorCode
		 *            Error code of the failure.
		 * @param errorMessage
		 *            Descriptive error message related to errorCode.
		 */
		public void onError(final int errorCode, final String errorMessage);
	}

	public static abstract class SingleSearchListener implements OuyaContent.SearchListener {
		public abstract void onResult(OuyaMod mod);

		@Override
		public final void onResults(List<OuyaMod> mods, int totalResults) {
			// An empty list is reported through onError with code 2041 and a null message. More
			// than one result logs a warning, and only the first is used.
			if (mods.size() > 0) {
				if (mods.size() > 1) {
					Log.w("OuyaContent", "Only expected 1 result, found " + mods.size() + ". Did you mean to use SearchListener instead?");
				}
				onResult(mods.get(0));
			} else {
				onError(2041, null);
			}
		}
	}

	/**
	 * Callback used to bring back the information in a downloading mod. These
	 * will get served up on the UI thread via a MessageQueue.
	 */
	public interface DownloadListener {
		public void onProgress(OuyaMod mod, int progress);

		public void onComplete(OuyaMod mod);

		public void onFailed(OuyaMod mod);
	}

	/**
	 * Callback used to bring back the result of a mod save into the UI. These
	 * callbacks will get served up on the UI thread (via MessageQueue).
	 */
	public interface SaveListener {
		/**
		 * Success.
		 * 
		 * @param mod
		 *            The source mod
		 */
		public void onSuccess(OuyaMod mod);

		/**
		 * Failure. Given what happened, the state may not be deterministic. So
		 * check the errorCode for explicit failures.
		 * 
		 * @param mod
		 *            The source mod
		 * @param errorCode
		 *            Error code returned from the save process.
		 * @param errorMessage
		 *            Descriptive error message related to errorCode.
		 */
		public void onError(OuyaMod mod, final int errorCode, final String errorMessage);
	}

	/**
	 * Callback used to bring back the result of a publish action. Publishing
	 * making a mod visible.
	 */
	public interface PublishListener {
		/**
		 * Success. This may differ from the object passed in.
		 * 
		 * @param mod
		 *            The updated mod.
		 */
		public void onSuccess(OuyaMod mod);

		/**
		 * Failure. Given what happened, the state may not be deterministic. So
		 * check the errorCode for explicit failures.
		 * 
		 * @param mod
		 *            The source mod.
		 * @param errorCode
		 *            Error code returned from the publish process
		 * @param errorMessage
		 *            Descriptive error message related to errorCode
		 * @param extraInfo
		 *            Optional extra information for the error. May be NULL
		 */
		public void onError(OuyaMod mod, final int errorCode, final String errorMessage, Bundle extraInfo);
	}

	/**
	 * Callback used to bring back the result of an unpublish action. Making a
	 * mod invisible.
	 */
	public interface UnpublishListener {
		/**
		 * Success. This may differ from the object passed in.
		 * 
		 * @param mod
		 *            The source mod.
		 */
		public void onSuccess(OuyaMod mod);

		/**
		 * Failure. Given what happened, the state may not be deterministic. So
		 * check the errorCode for explicit failures.
		 * 
		 * @param mod
		 *            The source mod
		 * @param errorCode
		 *            Error code returned from the unpublish process
		 * @param errorMessage
		 *            Descriptive error message related to errorCode
		 */
		public void onError(OuyaMod mod, final int errorCode, final String errorMessage);
	}

	public interface DeleteListener {
		/**
		 * Success. This may differ from the object passed in.
		 * 
		 * @param mod
		 *            The source mod.
		 */
		public void onDeleted(OuyaMod mod);

		/**
		 * Failure. Given what happened, the state may not be deterministic. So
		 * check the errorCode for explicit failures.
		 * 
		 * @param mod
		 *            The source mod
		 * @param errorCode
		 *            Error code returned from the delete process
		 * @param errorMessage
		 *            Descriptive error message related to errorCode
		 */
		public void onDeleteFailed(OuyaMod mod, final int errorCode, final String errorMessage);
	}

	public interface InitializedListener {
		public void onInitialized();

		public void onDestroyed();
	}

	private class ProgressPoller extends Thread {
		@Override
		public void run() {
			// Polls every 500 ms while holding the downloadListeners lock, including during the
			// remote getDownloadProgress call, so addDownloadListener blocks until a pass finishes. A
			// status below 0 means failure, above 100 means done, and 0 to 100 is reported as
			// progress.
			while (!isInterrupted()) {
				// Read once per pass, since a disconnect clears the field from another thread.
				final CommunityContentService service = OuyaContent.this.service;
				if (service == null) {
					return;
				}
				synchronized (downloadListeners) {
					if (!downloadListeners.isEmpty()) {
						Iterator<Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>>> iterator = downloadListeners.entrySet().iterator();
						Map.Entry<OuyaMod, ArrayList<WeakReference<DownloadListener>>> entry = null;
						ArrayList<WeakReference<DownloadListener>> listeners = null;
						while (iterator.hasNext()) {
							entry = iterator.next();
							// Get mod and downloading listeners
							final OuyaMod mod = entry.getKey();
							listeners = entry.getValue();

							// An entry is dropped only once its list is already empty. So when the
							// last listener has been collected it takes two passes: the first
							// removes the reference, the next removes the entry.
							if (listeners.size() == 0) {
								iterator.remove();
							} else {
								try {
									// UPDATE STATUS
									final int status = service.getDownloadProgress(mod);

									Iterator<WeakReference<DownloadListener>> listenerIterator = listeners.iterator();
									WeakReference<DownloadListener> listenerReference = null;
									while (listenerIterator.hasNext()) {
										listenerReference = listenerIterator.next();
										final DownloadListener listener = listenerReference.get();
										if (listener == null) {
											listenerIterator.remove();
											continue;
										} else if (status < 0) {
											// NOT SUCCESS
											handler.post(new Runnable() {
												@Override
												public void run() {
													listener.onFailed(mod);
												}
											});
										} else if (status > 100) {
											// SUCCESS
											handler.post(new Runnable() {
												@Override
												public void run() {
													refreshMod(mod, new SingleSearchListener() {
														@Override
														public void onResult(OuyaMod mod) {
															listener.onComplete(mod);
														}

														@Override
														public void onError(int errorCode, String errorMessage) {
															// This could happen
															// if the refresh
															// fails for some
															// reason, so we
															// fall back to the
															// old result.
															// Rollback mod
															mod.setDownloadId((Long)null);
															// When the refresh fails, the download id has been
															// cleared and the installed revision is set to the
															// latest, so the mod reads as up to date.
															Integer lastVersion = mod.getLatestRevision();
															mod.setRevisions(lastVersion, lastVersion);
															listener.onComplete(mod);
														}
													});
												}
											});
										} else {
											// PROGRESS
											handler.post(new Runnable() {
												@Override
												public void run() {
													listener.onProgress(mod, status);
												}
											});
										}
									}

									// CLEANUP
									// Completed and failed downloads are done.
									if (status > 100 || status < 0) {
										iterator.remove();
									}
								} catch (RemoteException e) {
									Log.e("OuyaContent", "Unable to get progress", e);
								}
							}
						}
					}
				}
				try {
					Thread.sleep(500); // Poller refresh rate here
				} catch (InterruptedException e) {
					// The connection is gone
					return;
				}
			}
		}
	}

	/**
	 * Each created activity replaces handler, and each destroyed one sets it back to the
	 * application's looper. Every one of these is a main looper, so delivery stays on the main
	 * thread.
	 */
	private class LifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// Switch to called activity for handler resolution
			handler = new Handler(activity.getMainLooper());
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			// Return to App context
			handler = new Handler(context.getApplicationContext().getMainLooper());
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
	}
}
