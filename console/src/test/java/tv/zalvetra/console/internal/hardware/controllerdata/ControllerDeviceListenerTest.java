/*
 * Drives ControllerDeviceListener by hand. Each test device is first registered with Robolectric's
 * InputManager shadow and then announced through onInputDeviceAdded or onInputDeviceRemoved. The
 * listener's broadcasts are read back from the application shadow. The test checks which devices
 * count as pads, which player number each pad gets, and when a freed number is handed out again.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class ControllerDeviceListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final InputManager inputManager = (InputManager) app.getSystemService(Context.INPUT_SERVICE);

    /**
     * Adds `axes` joystick motion ranges, each from -1 to 1, and registers the device with the
     * shadow InputManager so the listener can look it up by id. The descriptor is built from the
     * id, so each device has its own.
     */
    private InputDevice device(int id, String name, int sources, int keyboardType, int axes) {
        InputDeviceBuilder builder = InputDeviceBuilder.newBuilder().setId(id).setName(name)
                .setDescriptor("descriptor-" + id).setSources(sources).setKeyboardType(keyboardType);
        for (int axis = 0; axis < axes; axis++) {
            builder.addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0);
        }
        InputDevice device = builder.build();
        shadowOf(inputManager).addInputDevice(device);
        return device;
    }

    /** What the broadcasts since the last call said: "added id player" or "removed id". */
    private List<String> broadcasts() {
        // Runs anything the listener posted to the main looper, so broadcasts sent from there are
        // recorded before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> result = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            // -2 marks a missing extra, so an absent id or player number shows up in the result
            // string.
            int id = intent.getIntExtra(ControllerConstants.EXTRA_OUYA_CONTROLLER_DEVICE_ID, -2);
            result.add(ControllerConstants.OUYA_CONTROLLER_ADDED_ACTION.equals(intent.getAction())
                    ? "added " + id + " " + intent.getIntExtra(ControllerConstants.EXTRA_OUYA_CONTROLLER_PLAYER_NUM, -2)
                    : "removed " + id);
        }
        // Clearing here makes each call return only the broadcasts sent since the previous call.
        shadowOf(app).clearBroadcastIntents();
        return result;
    }

    @Test
    public void padsGetPlayerSlotsInOrderAndRemovalFreesTheSlot() {
        ControllerDeviceListener listener = new ControllerDeviceListener(app);
        listener.init();
        // Throws away anything init broadcast, so the assertions below start from an empty list.
        broadcasts();

        device(10, "OUYA Game Controller", InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE, 0);
        listener.onInputDeviceAdded(10);
        device(11, "Generic Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                InputDevice.KEYBOARD_TYPE_NONE, 2);
        listener.onInputDeviceAdded(11);
        device(12, "Keyboard", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_KEYBOARD,
                InputDevice.KEYBOARD_TYPE_ALPHABETIC, 2);
        // Device 12 reports a keyboard source and an alphabetic keyboard type, and no broadcast is
        // expected for it. Devices 10 and 11 get players 0 and 1 in the order they were added.
        listener.onInputDeviceAdded(12);
        assertEquals(List.of("added 10 0", "added 11 1"), broadcasts());

        // Removing device 10 frees player 0.
        listener.onInputDeviceRemoved(10);
        assertEquals(List.of("removed 10"), broadcasts());
        device(13, "Another Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                InputDevice.KEYBOARD_TYPE_NONE, 3);
        listener.onInputDeviceAdded(13);
        device(14, "Third Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                InputDevice.KEYBOARD_TYPE_NONE, 2);
        listener.onInputDeviceAdded(14);
        // Slots never held come first; then the slot of the removed pad is taken back.
        device(15, "Fourth Pad", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK,
                InputDevice.KEYBOARD_TYPE_NONE, 2);
        listener.onInputDeviceAdded(15);
        // Numbers 2 and 3 have never been held, so devices 13 and 14 get them first. Only then
        // does device 15 take back the freed 0.
        assertEquals(List.of("added 13 2", "added 14 3", "added 15 0"), broadcasts());
        listener.shutdown();
    }
}
