package tv.zalvetra.console.api;

import android.os.Bundle;

/**
 * Receives the outcome of an asynchronous request: a result, a failure with its code, or a
 * cancel.
 */
public interface OuyaResponseListener<T> {
	void onSuccess(T result);

	void onFailure(int errorCode, String errorMessage, Bundle optionalData);

	void onCancel();
}
