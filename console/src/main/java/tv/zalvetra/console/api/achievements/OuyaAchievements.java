/*
 * Gives apps one shared client for a remote achievements service bound over Android IPC. It offers
 * look-up, unlock and increment calls that report back through listener interfaces. init must run
 * first, because it stores the context, creates the pending-action queue and binds the service.
 * Each request is wrapped in a Runnable and passed to runWhenConnected, which either runs it at
 * once or queues it until the load callback in onServiceConnected drains the queue. Unlock and
 * increment take two round trips: the service returns a payload, the payload is signed locally
 * with AchievementSigner, and the signature goes back with the update.
 */
package tv.zalvetra.console.api.achievements;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.LinkedList;

import tv.zalvetra.console.api.accounts.OuyaProfile;
import tv.zalvetra.console.internal.AchievementCallbacks;
import tv.zalvetra.console.internal.AchievementListCallbacks;
import tv.zalvetra.console.internal.AchievementSigner;
import tv.zalvetra.console.internal.AchievementsService;
import tv.zalvetra.console.internal.SignatureCallbacks;
import tv.zalvetra.console.internal.UpdateCallbacks;

public class OuyaAchievements implements ServiceConnection {
	static private final String TAG = OuyaAchievements.class.getSimpleName();
	/**
	 * Created eagerly; the private constructor leaves getInstance as the only way to reach it.
	 */
	private static final OuyaAchievements INSTANCE = new OuyaAchievements();
	
	public static OuyaAchievements getInstance() {
		return INSTANCE;
	}
	
	private Context context;
	/**
	 * Set while a bind is in flight so that bindService does not issue a second bind; cleared on
	 * both connect and disconnect.
	 */
	private boolean connecting;
	private AchievementsService service;
	/**
	 * Created by init, which therefore must run before any request method.
	 */
	private LinkedList<Runnable> pendingActions;
	/**
	 * Set only after the service reports its achievements loaded; isAvailable needs this as well
	 * as a binding.
	 */
	private boolean achievementsLoaded;

	private OuyaAchievements() {}
	
	public void init(Context context) {
		this.context = context;
		pendingActions = new LinkedList<Runnable>();
		bindService();
	}
	
	/**
	 * Returns false without asking the service until it is bound and loaded, and also returns
	 * false when the remote call fails.
	 */
	public boolean isAvailable() {
		try {
			return achievementsLoaded && service != null ? service.isAvailable() : false;
		} catch (RemoteException e) {
			Log.e(TAG, "Unable to determine status of Achievement service", e);
		}
		return false;
	}
	
	public void getAchievement(final OuyaProfile profile, final String id, final GetAchievementListener listener) {
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				try {
					// A null profile is sent as a null internal id; the second argument is always
					// null here.
					service.getAchievement(profile != null ? profile.getInternalID() : null, null, id, new AchievementCallbacks.Stub() {
						@Override
						public void onAchievementLoaded(OuyaProfile profile, OuyaAchievement achievement) throws RemoteException {
							listener.onAchievementLoaded(profile, achievement);
						}

						@Override
						public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
							listener.onAchievementLoadFailed(profile, id, errorCode, errorMessage);
						}
					});
				} catch (RemoteException e) {
					Log.e(TAG, "Unable to get achievement", e);
				}
			}
		});
	}
	
	public static interface GetAchievementListener {
		void onAchievementLoaded(OuyaProfile profile, OuyaAchievement achievement);
		void onAchievementLoadFailed(OuyaProfile profile, String id, int errorCode, String errorMessage);
	}
	
	/**
	 * Asks for a payload with amount 1, signs it, then sends the signature with the unlock;
	 * onUnlocked fires when the service reports completion.
	 */
	public void unlockAchievement(final OuyaProfile profile, final String id, final UnlockAchievementListener listener) {
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				try {
					final String internalId = profile != null ? profile.getInternalID() : null;
					// Captured in a final local so the nested callbacks keep this binding even if
					// the field is later cleared by a disconnect.
					final AchievementsService service = OuyaAchievements.this.service;
					service.requestUpdatePayload(internalId, id, 1, new SignatureCallbacks.Stub() {
						@Override
						public void onPayloadReady(byte[] payload) throws RemoteException {
							try {
								String signature = AchievementSigner.getInstance().sign(payload);
								service.unlockAchievement(internalId, id, signature, new UpdateCallbacks.Stub(){
									
									@Override
									public void onValueChanged(OuyaProfile profile, int newValue) throws RemoteException {
										// value changes are not reported for unlocks
									}
									
									@Override
									public void onCompleted(OuyaProfile profile) throws RemoteException {
										listener.onUnlocked(profile, id);
									}

									@Override
									public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
										listener.onError(profile, id, errorCode, errorMessage);
									}
								});
							} catch (GeneralSecurityException e) {
								Log.e(TAG, "Couldn't sign achievement update!", e);
								// A signing failure reaches the listener as code 100 with no
								// message.
								listener.onError(profile, id, 100, null);
							}
						}

						@Override
						public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
							listener.onError(profile, id, errorCode, errorMessage);
						}
					});
				} catch (RemoteException e) {
					// A failure of the first remote call is only logged, and the listener is not
					// called.
					Log.e(TAG, "Unable to unlock achievement", e);
				}
			}
		});
	}
	
	public static interface UnlockAchievementListener {
		void onUnlocked(OuyaProfile profile, String id);
		void onError(OuyaProfile profile, String id, int errorCode, String errorMessage);
	}
	
	public void incrementAchievement(final OuyaProfile profile, final String uuid, final int amount, final IncrementAchievementListener listener) {
		// Rejects zero and negative amounts before any IPC; for example, amount 0 reports error
		// 4004 at once, even with no service bound.
		if (amount <= 0) {
			listener.onError(profile, uuid, 4004, "Must increment value by a positive number");
			return;
		}
		runWhenConnected(new Runnable() {
			@Override
			public void run() {
				try {
					final String internalId = profile != null ? profile.getInternalID() : null;
					final AchievementsService service = OuyaAchievements.this.service;
					service.requestUpdatePayload(internalId, uuid, amount, new SignatureCallbacks.Stub() {
						@Override
						public void onPayloadReady(byte[] payload) throws RemoteException {
							try {
								String signature = AchievementSigner.getInstance().sign(payload);
								// The amount goes both into the payload request and along with the
								// signed update.
								service.incrementAchievement(internalId, uuid, signature, amount, new UpdateCallbacks.Stub(){
									
									@Override
									public void onValueChanged(OuyaProfile profile, int newValue) throws RemoteException {
										// Each new value the service reports is forwarded;
										// completion arrives separately through onCompleted.
										listener.onIncremented(profile, uuid, newValue);
									}
									
									@Override
									public void onCompleted(OuyaProfile profile) throws RemoteException {
										listener.onCompleted(profile, uuid);
									}

									@Override
									public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
										listener.onError(profile, uuid, errorCode, errorMessage);
									}
								});
							} catch (GeneralSecurityException e) {
								Log.e(TAG, "Couldn't sign achievement update!", e);
								listener.onError(profile, uuid, 100, null);
							}
						}

						@Override
						public void onError(OuyaProfile profile, int errorCode, String errorMessage) throws RemoteException {
							listener.onError(profile, uuid, errorCode, errorMessage);
						}
					});
				} catch (RemoteException e) {
					Log.e(TAG, "Unable to increment achievement value", e);
				}
			}
		});
	}
	
	public static interface IncrementAchievementListener {
		void onCompleted(OuyaProfile profile, String uuid);
		void onIncremented(OuyaProfile profile, String uuid, int newValue);
		void onError(OuyaProfile profile, String uuid, int errorCode, String errorMessage);
	}
	
	/**
	 * Runs r immediately whenever a binding exists, even if loading has not finished; otherwise it
	 * is queued in call order.
	 */
	private void runWhenConnected(Runnable r) {
		if (service != null) {
			r.run();
		} else {
			pendingActions.add(r);
		}
	}
	
	private void bindService() {
		if (connecting) {
			return;
		}
		connecting = true;
		Intent i = new Intent();
		// Targets the service by explicit package and class name; BIND_AUTO_CREATE starts it if it
		// is not already running.
		i.setClassName("tv.zalvetra", "tv.zalvetra.console.api.achievements.AchievementsService");
		context.bindService(i, this, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onServiceConnected(ComponentName name, IBinder s) {
		// Wraps the raw binder in the service interface before any queued or new request can use
		// it.
		service = AchievementsService.Stub.asInterface(s);
		connecting = false;
		
		try {
			// Queued actions are released only by the load callback, so a load error leaves them
			// waiting in the queue.
			service.loadAchievements(null, new AchievementListCallbacks.Stub() {
				@Override
				public void onLoaded(String userId, String profileTag) throws RemoteException {
					achievementsLoaded = true;
					// Drains in insertion order, because pop removes from the head of the
					// LinkedList.
					while (!pendingActions.isEmpty()) {
						pendingActions.pop().run();
					}
				}
				
				@Override
				public void onError(String userId, String profileTag,	int errorCode, String errorMessage) throws RemoteException {
					Log.e(TAG, "There was an error loading achievements: (" + errorCode + ") " + errorMessage);
				}
			});
		} catch (RemoteException e) {
			Log.e(TAG, "Couldn't load achievements!", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// With service cleared, later requests queue again until onServiceConnected runs.
		service = null;
		connecting = false;
		achievementsLoaded = false;
	}
	
}
