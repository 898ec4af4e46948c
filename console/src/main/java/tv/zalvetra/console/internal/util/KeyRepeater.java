/*
 * Generates repeated key-down events while a key is held. dispatch wraps a RemappedEventDispatcher
 * in an adapter and schedules the shared KeyRepeater on a static Handler after the system
 * key-repeat timeout. Each run sends a fresh ACTION_DOWN copy of the stored event with a rising
 * repeat count, then reposts itself after the shorter key-repeat delay until cancel removes it.
 * Only one repeat is pending at a time, because schedule cancels before posting.
 */
package tv.zalvetra.console.internal.util;

import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import tv.zalvetra.console.api.OuyaInputMapper;

public class KeyRepeater implements Runnable {
    public interface KeyEventCallback {
        public void onKeyEvent(KeyEvent event);
    }
    
    KeyEventCallback callback;
    KeyEvent event;
    int repeatCount;
    
    public KeyRepeater() {
        
    }
    
    public void setCallback(KeyEventCallback callback) {
        this.callback = callback;
    }
    
    public void setEvent(KeyEvent event) {
        // The count starts one past the source event. A source with count 0 yields synthetic
        // counts 1, 2, 3 and so on, since run post-increments.
        this.repeatCount = event.getRepeatCount() + 1;
        this.event = event;
    }
    
    @Override
    public void run() {
        if (this.event == null) {
            return;
        }
            
        long now = SystemClock.uptimeMillis();
        
        // Down time and event time are both set to now; the other fields are copied from the
        // stored event.
        KeyEvent newEvent = new KeyEvent(now, now,
                KeyEvent.ACTION_DOWN,
                this.event.getKeyCode(),
                this.repeatCount++,
                this.event.getMetaState(),
                this.event.getDeviceId(),
                this.event.getScanCode(),
                this.event.getFlags(),
                this.event.getSource()
                );
        
        this.callback.onKeyEvent(newEvent);
        
        // Reschedule repeat too
        handler.postDelayed(this, ViewConfiguration.getKeyRepeatDelay());
    }
    
    static Handler handler;
    static KeyRepeater instance;
    
    public static void cancel() {
        if (handler != null) {
            // Removes every pending post of the shared instance, which stops the repeat chain.
            handler.removeCallbacks(instance);
        }
    }
    
    private static void schedule(KeyEventCallback callback, KeyEvent event) {
        if (handler == null) {
            // The no-argument Handler binds to the looper of the thread that first schedules, and
            // every later repeat runs on that thread.
            handler = new Handler();
        }
        
        // Clear any existing repeat runnables
        cancel();
        
        if (instance == null) {
            instance = new KeyRepeater();
        }
        
        instance.setCallback(callback);
        instance.setEvent(event);
        
        // The first repeat waits the longer key-repeat timeout; run then uses the shorter
        // key-repeat delay.
        handler.postDelayed(instance, ViewConfiguration.getKeyRepeatTimeout());
    }
    
    /**
     * Adapts a RemappedEventDispatcher to KeyEventCallback so repeats go back through the remapped
     * dispatch path.
     */
    public static class RemappedDispatcherAdapter implements KeyEventCallback {
        private final OuyaInputMapper.RemappedEventDispatcher dispatcher;
        
        public RemappedDispatcherAdapter(OuyaInputMapper.RemappedEventDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }
        
        @Override
        public void onKeyEvent(KeyEvent event) {
            this.dispatcher.dispatchKeyEvent(event);
        }
    }
    
    public static void dispatch(OuyaInputMapper.RemappedEventDispatcher dispatcher, KeyEvent event) {
        schedule(new RemappedDispatcherAdapter(dispatcher), event);
    }
}
