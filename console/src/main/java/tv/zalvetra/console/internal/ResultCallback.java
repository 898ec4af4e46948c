/*
 * Reports either a boolean success value or an error code and message.
 */
package tv.zalvetra.console.internal;

public interface ResultCallback {
  void onSuccess(boolean value);

  void onFailure(int errorCode, String errorMessage);
}
