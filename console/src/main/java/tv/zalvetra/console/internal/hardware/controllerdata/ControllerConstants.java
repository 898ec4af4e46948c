/*
 * Shared intent actions, extra keys and the -1 sentinels for controller tracking, plus helpers
 * that format devices for logs and register a newly connected Bluetooth device in
 * ControllerServiceContentHelper.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.InputDevice;

public class ControllerConstants {

	/**
	 * Both -1 sentinels equal the column defaults in the controller database, so a freshly
	 * inserted row reads as unassigned.
	 */
	public static final int INVALID_INPUT_DEVICE_ID = -1;
	public static final int UNASSIGNED_PLAYER_ID = -1;
	public static final String OUYA_CONTROLLER_ADDED_ACTION = "tv.zalvetra.controller.added";
	public static final String OUYA_CONTROLLER_REMOVED_ACTION = "tv.zalvetra.controller.removed";
	public static final String EXTRA_OUYA_CONTROLLER_DEVICE_ID = "DEVICE_ID";
	public static final String EXTRA_OUYA_CONTROLLER_PLAYER_NUM = "PLAYER_NUM";

	public static String deviceString(InputDevice device) {
		return device.getName() + " (id: " + device.getId() + ", desc: " + device.getDescriptor() + ")";
	}

	public static String deviceString(BluetoothDevice device) {
		return device.getName() + " (addr: " + device.getAddress() + ")";
	}

	/**
	 * If a row already exists for the address, a set input device id is stale for a device that
	 * has only just connected, so that assignment is dropped. If no row exists, one is inserted
	 * with the address and name.
	 */
	public static void addNewBluetoothDevice(ControllerServiceContentHelper helper, BluetoothDevice device) {
		// Add it, which will either add a new one or enforce the connected state
		ControllerServiceContentHelper.BluetoothInfoByAddress helperDeviceInfo = helper.getBluetoothInfoByAddress(device.getAddress());
		if (helperDeviceInfo != null) {
			if (helperDeviceInfo.inputDeviceId != INVALID_INPUT_DEVICE_ID) {
				Log.e("ControllerConstants", "Incorrect connected state for device " + deviceString(device) +
						", device just added but already has an input device id (" + helperDeviceInfo.inputDeviceId + ")!  Unassigning...");
				helper.unassignByDeviceId(helperDeviceInfo.inputDeviceId);
			}
		} else {
			helper.insertBluetoothEntry(device.getAddress(), device.getName());
		}
	}
}
