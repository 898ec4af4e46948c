/*
 * Something that reports availability and a version, and can be launched.
 */
package tv.zalvetra.console.internal;

public interface Launchable {
  boolean isAvailable();

  int getVersionCode();

  void launch(ResultCallback callback);
}
