package tv.zalvetra.console.api;

import android.view.KeyEvent;

/**
 * Input remapping; holds the dispatcher that takes remapped key events back to the game.
 */
public class OuyaInputMapper {
	public interface RemappedEventDispatcher {
		boolean dispatchKeyEvent(KeyEvent event);
	}
}
