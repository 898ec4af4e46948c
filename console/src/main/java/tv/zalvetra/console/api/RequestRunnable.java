package tv.zalvetra.console.api;

import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

/**
 * One store request. run() calls execute(); the outcome reaches the listener through exactly one
 * of postSuccess, postFailure or postCancel, and then the finished listener, if any, is told.
 */
public abstract class RequestRunnable<T> implements Runnable {
	public interface IRequestFinishedListener {
		void onRequestFinished();
	}

	protected final OuyaResponseListener<T> listener;
	private final String errorString;
	private final IRequestFinishedListener requestFinishedListener;
	private boolean finished;

	public RequestRunnable(OuyaResponseListener<T> listener, String errorString) {
		this(listener, errorString, null);
	}

	public RequestRunnable(OuyaResponseListener<T> listener, String errorString,
			IRequestFinishedListener requestFinishedListener) {
		this.listener = listener;
		this.errorString = errorString;
		this.requestFinishedListener = requestFinishedListener;
	}

	abstract void execute() throws RemoteException;

	/**
	 * A RemoteException becomes a failure; any other exception escapes to the caller.
	 */
	@Override
	public void run() {
		try {
			execute();
		} catch (RemoteException e) {
			Log.e("RequestRunnable", "Error " + errorString, e);
			postFailure(-1, "Error " + errorString + ": " + e.getMessage(), null);
		}
	}

	/**
	 * Object rather than T, so that subclasses can override it whatever their result type.
	 */
	@SuppressWarnings("unchecked")
	protected void postSuccess(Object result) {
		if (finish()) {
			if (listener != null) {
				listener.onSuccess((T) result);
			}
			notifyFinished();
		}
	}

	protected void postFailure(int errorCode, String errorMessage, Bundle optionalData) {
		if (finish()) {
			if (listener != null) {
				listener.onFailure(errorCode, errorMessage, optionalData);
			}
			notifyFinished();
		}
	}

	protected void postCancel() {
		if (finish()) {
			if (listener != null) {
				listener.onCancel();
			}
			notifyFinished();
		}
	}

	/**
	 * True for the first outcome only; later ones are dropped.
	 */
	private synchronized boolean finish() {
		boolean first = !finished;
		finished = true;
		return first;
	}

	private void notifyFinished() {
		if (requestFinishedListener != null) {
			requestFinishedListener.onRequestFinished();
		}
	}
}
