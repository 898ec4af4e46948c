/*
 * Tracks game controllers, gives them player numbers 0 to 3 in the content helper, and broadcasts
 * added and removed intents limited to the app's own package. init gets the InputManager, requests
 * the Bluetooth input-device profile proxy and registers for input device callbacks. When the
 * proxy connects, initContentProvider rebuilds the table from connected Bluetooth devices and
 * current input devices. Later add and remove callbacks match devices to stored rows by descriptor
 * and update the assignments. Subclasses can hook the protected pre and post processing methods.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.util.Log;
import android.view.InputDevice;

import java.util.ArrayList;
import java.util.List;

public class ControllerDeviceListener implements InputManager.InputDeviceListener {

	protected static final int MAX_CONTROLLERS = 4;
	protected static final String OUYA_ID = "OUYA Game Controller";
	protected static final String ALI_ID = "alitv-Vgamepad";

	private Context context;
	protected InputManager mInputManager;
	protected ControllerServiceContentHelper mContentHelper;
	private BluetoothControllerListener bluetoothListener = new BluetoothControllerListener();

	public ControllerDeviceListener(Context context) {
		this.context = context.getApplicationContext();
		mContentHelper = new ControllerServiceContentHelper(this.getContext());
	}

	public void init() {
		mInputManager = (InputManager) getContext().getSystemService(Context.INPUT_SERVICE);
		mInputManager.getInputDevice(0);
		// When Bluetooth is off, this call already runs initContentProvider synchronously, before
		// the input listener is registered.
		connectBluetoothProfile();
		mInputManager.registerInputDeviceListener(this, null);
	}

	/**
	 * True until the first successful rebuild. After that, non-forced calls to initContentProvider
	 * return early, while force bypasses this flag.
	 */
	private boolean needsContentInit = true;

	public void initContentProvider(BluetoothDevice device, boolean force) {
		if (!force) {
			if (!needsContentInit) {
				return;
			}
		}
		// Without the profile proxy nothing is rebuilt and needsContentInit stays true, so a later
		// onServiceConnected still does the full rebuild.
		if (bluetoothListener.mService == null) {
			return;
		}

		// Each currently assigned device is removed first so its removal broadcast goes out before
		// all rows are cleared.
		for (int i = 0; i < MAX_CONTROLLERS; i++) {
			int deviceId = mContentHelper.getDeviceIdForPlayer(i);
			if (deviceId != ControllerConstants.INVALID_INPUT_DEVICE_ID) {
				removeInputDevice(deviceId);
			}
		}
		mContentHelper.clearAllData();

		List<BluetoothDevice> bluetoothDevices;
		// Connected devices are added before the extra device. If the extra one is also connected,
		// addNewBluetoothDevice finds its existing row instead of inserting a duplicate.
		bluetoothDevices = bluetoothListener.mService.getConnectedDevices();
		for (BluetoothDevice btDevice : bluetoothDevices) {
			ControllerConstants.addNewBluetoothDevice(mContentHelper, btDevice);
		}
		if (device != null) {
			ControllerConstants.addNewBluetoothDevice(mContentHelper, device);
		}

		int[] inputIds;
		inputIds = mInputManager.getInputDeviceIds();
		// Two passes: devices named as OUYA controllers are matched first, so they get first pick
		// of player numbers before other gamepads.
		for (int inputId : inputIds) {
			InputDevice inputDevice = mInputManager.getInputDevice(inputId);
			if (inputDevice.getName().contains(OUYA_ID)) {
				tryToMatchAndAddInputDevice(inputDevice);
			}
		}
		for (int inputId : inputIds) {
			InputDevice inputDevice = mInputManager.getInputDevice(inputId);
			if (!inputDevice.getName().contains(OUYA_ID)) {
				tryToMatchAndAddInputDevice(inputDevice);
			}
		}

		needsContentInit = false;
	}

	/**
	 * Clears every stored assignment and stops input callbacks.
	 */
	public void shutdown() {
		mContentHelper.clearAllData();
		mInputManager.unregisterInputDeviceListener(this);

	}

	@Override
	public void onInputDeviceAdded(int deviceId) {
		InputDevice device = mInputManager.getInputDevice(deviceId);
		tryToMatchAndAddInputDevice(device);
	}

	@Override
	public void onInputDeviceChanged(int deviceId) {
		// Nothing to do here

	}

	@Override
	public void onInputDeviceRemoved(int deviceId) {
		removeInputDevice(deviceId);
	}

	protected Context getContext() {
		return this.context;
	}

	/**
	 * A player number is chosen in this order: from an unassigned Bluetooth row with the same
	 * descriptor, then from a stored row for this descriptor, then the first free slot. If all
	 * four slots hold connected devices, the number stays -1 and the device is still recorded and
	 * broadcast with it. A Bluetooth match updates that row; otherwise a row is updated or
	 * inserted by descriptor.
	 */
	protected void tryToMatchAndAddInputDevice(InputDevice device) {
		if(!isControllerDevice(device)) {
			return;
		}

		int newPlayerNum = ControllerConstants.UNASSIGNED_PLAYER_ID;
		String bluetoothAddress = null;
		ControllerServiceContentHelper.UnassignedBluetoothInfo helperDeviceInfo = mContentHelper.getUnassignedBluetoothInfoByDeviceDescriptor(device.getDescriptor());
		if (helperDeviceInfo != null) {
			bluetoothAddress = helperDeviceInfo.bluetoothAddress;
			if (helperDeviceInfo.playerId != ControllerConstants.UNASSIGNED_PLAYER_ID) {
				newPlayerNum = helperDeviceInfo.playerId;
			}
		}
		if (newPlayerNum == ControllerConstants.UNASSIGNED_PLAYER_ID) {
			int playerId = getPlayerIdForDevice(device);
			if (playerId != ControllerConstants.UNASSIGNED_PLAYER_ID) {
				newPlayerNum = playerId;
			}
		}
		if (newPlayerNum == ControllerConstants.UNASSIGNED_PLAYER_ID) {
			newPlayerNum = findFreePlayerId();
		}
		int deviceId = device.getId();

		if (bluetoothAddress != null) {
			mContentHelper.updateBluetoothEntry(bluetoothAddress, newPlayerNum, device.getDescriptor(), deviceId);
		} else {
			mContentHelper.updateOrInsertInputDevice(newPlayerNum, device.getDescriptor(), deviceId);
		}
		postProcessControllerAdded(bluetoothAddress, deviceId, newPlayerNum);
	}

	/**
	 * Subclass hook; the default only broadcasts. The Bluetooth address is null when no Bluetooth
	 * row matched.
	 */
	protected void postProcessControllerAdded(String bluetoothAddress, int deviceId, int newPlayerNum) {
		notifyControllerAdded(deviceId, newPlayerNum);
	}

	protected void preProcessControllerRemoved(int deviceId) {
	}

	protected void postProcessControllerRemoved(int deviceId) {
		notifyControllerRemoved(deviceId);
	}

	protected void notifyControllerAdded(int deviceId, int newPlayerNum) {
		Intent i = getControllerAddedIntent(deviceId, newPlayerNum);
		getContext().sendBroadcast(i);
	}

	protected void notifyControllerRemoved(int deviceId) {
		Intent intent = getControllerRemovedIntent(deviceId);
		getContext().sendBroadcast(intent);
	}

	protected Intent getControllerAddedIntent(int deviceId, int newPlayerNum) {
		Intent i = new Intent(ControllerConstants.OUYA_CONTROLLER_ADDED_ACTION);
		i.putExtra(ControllerConstants.EXTRA_OUYA_CONTROLLER_DEVICE_ID, deviceId);
		i.putExtra(ControllerConstants.EXTRA_OUYA_CONTROLLER_PLAYER_NUM, newPlayerNum);
		// Setting the package limits delivery of the broadcast to receivers in this application.
		i.setPackage(getContext().getPackageName());
		return i;
	}

	protected Intent getControllerRemovedIntent(int deviceId) {
		Intent intent = new Intent(ControllerConstants.OUYA_CONTROLLER_REMOVED_ACTION);
		intent.putExtra(ControllerConstants.EXTRA_OUYA_CONTROLLER_DEVICE_ID, deviceId);
		intent.setPackage(getContext().getPackageName());
		return intent;
	}

	/**
	 * Order: subclass pre-hook, then unassign the row, then the post-hook, which broadcasts
	 * removal by default.
	 */
	protected void removeInputDevice(int deviceId) {
		preProcessControllerRemoved(deviceId);
		mContentHelper.unassignByDeviceId(deviceId);
		postProcessControllerRemoved(deviceId);
	}

	private int getPlayerIdForDevice(InputDevice device) {
		return mContentHelper.getPlayerIdByInputDevice(device.getDescriptor(), ControllerConstants.UNASSIGNED_PLAYER_ID);
	}

	/**
	 * Names matching the OUYA or Ali gamepad are accepted at once. Any other device needs the
	 * gamepad source bit, must not be an alphabetic keyboard, and needs at least two
	 * joystick-class motion ranges. Example: a gamepad reporting a single joystick axis range is
	 * rejected.
	 */
	private boolean isControllerDevice(InputDevice device) {
		if(device.getName().contains(OUYA_ID) || device.getName().contains(ALI_ID)) {
			return true;
		}

		// Controllers have the gamepad source
		int expectedSourceBits = InputDevice.SOURCE_GAMEPAD;
		if (expectedSourceBits != (device.getSources() & expectedSourceBits)) {
			return false;
		}

		if (isKeyboardDevice(device)) {
			return false;
		}

		int motionRanges = 0;
		for (InputDevice.MotionRange range : device.getMotionRanges()) {
			if (0 != (range.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)) {
				motionRanges++;
			}
		}
		if (motionRanges < 2) {
			return false;
		}

		return true;
	}

	private boolean isKeyboardDevice(InputDevice device) {
		return (device.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_ALPHABETIC;
	}

	/**
	 * The first pass returns the lowest slot that no row holds. The second pass returns the lowest
	 * slot whose rows all have no connected input device, after clearing that slot from the
	 * disconnected row. Example: slots 0 to 3 are all held and slot 2's device id is -1, so slot 2
	 * is cleared and returned. With all four connected, the result is -1.
	 */
	private int findFreePlayerId() {
		List<ControllerServiceContentHelper.AssignedPlayerId> assignedPlayers = mContentHelper.getAssignedPlayerIds();
		// first try to find a playerId not being used by an unassigned controller.
		// do not clear the playerId being used by an unassigned controller.
		for (int i = 0; i < MAX_CONTROLLERS; i++) {
			boolean idIsUsed = false;
			for (ControllerServiceContentHelper.AssignedPlayerId playerId : assignedPlayers) {
				if (playerId.playerId == i) {
					idIsUsed = true;
					break;
				}
			}
			if (!idIsUsed) {
				return i;
			}
		}

		// if that fails, we need to find a playerId whose device is not connected, and clear that playerId.
		for (int i = 0; i < MAX_CONTROLLERS; ++i) {
			boolean idIsOrphaned = true;
			for (ControllerServiceContentHelper.AssignedPlayerId playerId : assignedPlayers) {
				if (playerId.playerId == i && playerId.inputDeviceId != ControllerConstants.INVALID_INPUT_DEVICE_ID) {
					idIsOrphaned = false;
					break;
				}
			}
			if (idIsOrphaned) {
				// clear the playerId
				mContentHelper.clearPlayerIdFromDisconnectedDevice(i);
				return i;
			}
		}
		return ControllerConstants.UNASSIGNED_PLAYER_ID;
	}

	protected BluetoothControllerListener getControllerListener() {
		return bluetoothListener;
	}

	private void connectBluetoothProfile() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(adapter == null) {
			Log.w("SDKControllerDevice", "No BluetoothAdapter found!");
			return;
		}

		// 4 is the input device (HID host) profile
		adapter.getProfileProxy(this.getContext(), bluetoothListener, 4);
		// If the real proxy also connects later, onServiceConnected replaces mService, but its
		// non-forced init returns early because content was already initialized.
		int state = adapter.getState();
		if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF) {
			// Bluetooth is off: connect an empty profile so the content still gets initialized
			bluetoothListener.onServiceConnected(4, new BluetoothProfile() {
				@Override
				public List<BluetoothDevice> getConnectedDevices() {
					return new ArrayList<>();
				}

				@Override
				public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
					return new ArrayList<>();
				}

				@Override
				public int getConnectionState(BluetoothDevice device) {
					// 0 is BluetoothProfile.STATE_DISCONNECTED, so every device reads as
					// disconnected.
					return 0;
				}
			});
		}
	}

	/**
	 * Receives the profile proxy that initContentProvider reads through mService. Its controller
	 * operations are not supported here: they only log, and the getters return 0.
	 */
	public class BluetoothControllerListener implements BluetoothProfile.ServiceListener {

		protected BluetoothProfile mService;

		public void turnOffController(BluetoothDevice device, int playerNum) {
			Log.w("SDKControllerDevice", "turnOffController - Unsupported operation.");
		}

		public int getBatteryLevel(BluetoothDevice device, int playerNum) {
			Log.w("SDKControllerDevice", "getBatteryLevel - Unsupported operation.");
			return 0;
		}

		public int getFirmwareVersion(BluetoothDevice device, int playerNum) {
			Log.w("SDKControllerDevice", "getFirmwareVersion - Unsupported operation.");
			return 0;
		}

		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			this.mService = proxy;
			// A non-forced call, so only the first connection rebuilds the table.
			initContentProvider(null, false);
		}

		@Override
		public void onServiceDisconnected(int profile) {
			// With mService null, initContentProvider returns early until the proxy connects
			// again.
			this.mService = null;
		}
	}
}
