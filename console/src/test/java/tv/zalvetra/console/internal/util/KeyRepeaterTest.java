/*
 * Checks that KeyRepeater.dispatch repeats a held D-pad key with rising repeat counts. The
 * callback sees only repeats: the first comes after the key repeat timeout and then one arrives
 * per repeat delay. Moving the clock by the timeout plus two delays therefore yields counts 1, 2
 * and 3. After cancel, five more seconds bring no further calls.
 */
package tv.zalvetra.console.internal.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyRepeaterTest {

    @Test
    public void heldKeyRepeatsWithRisingCountsUntilCancelled() {
        final List<Integer> counts = new ArrayList<Integer>();
        KeyRepeater.dispatch(event -> {
            assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, event.getKeyCode());
            assertEquals(KeyEvent.ACTION_DOWN, event.getAction());
            return counts.add(event.getRepeatCount());
        }, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getKeyRepeatTimeout()
                + 2 * ViewConfiguration.getKeyRepeatDelay()));
        assertEquals(Arrays.asList(1, 2, 3), counts);

        KeyRepeater.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, counts.size());
    }
}
