/*
 * Keeps, for each game controller, the links between a player number, an input device id and
 * descriptor, and a Bluetooth address and name, as rows with the columns player_num,
 * input_device_id, input_device_descriptor, bt_address and bt_name. The constructor picks a
 * backend once: when OuyaFacade.isOuyaFrameworkInstalled reports true, every call goes through the
 * ContentResolver to a fixed content URI; otherwise a local
 * ControllerContentProviderDatabaseHelper is created and initialized. Each public method builds a
 * projection or ContentValues plus a parameterized selection and hands them to the private query,
 * update, insert or delete, which dispatch on that choice. Lookups read only the first matching
 * row and close the cursor in a finally block.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.zalvetra.console.api.OuyaFacade;

/**
 * This class is a convenience wrapper around the OUYA's
 * ControllerContentProvider and our internal version of it.
 * This abstracts away which code to run by checking whether
 * or not the OUYA framework is installed.  If it isn't, then
 * the data will be stored in an internal version.
 */
public class ControllerServiceContentHelper {
    /**
     * Obtained from the context on both paths, but only read when the framework path was chosen.
     */
    ContentResolver contentResolver;

    /**
     * Fixed at construction; every private dispatcher branches on it.
     */
    private boolean useOuyaFramework;
    /**
     * Null exactly when useOuyaFramework is true, so it must only be touched on the non-framework
     * branch.
     */
    private ControllerContentProviderDatabaseHelper databaseHelper;

    public ControllerServiceContentHelper(Context context) {
        contentResolver = context.getContentResolver();

        if (OuyaFacade.isOuyaFrameworkInstalled(context)) {
            useOuyaFramework = true;
            databaseHelper = null;
        } else {
            useOuyaFramework = false;
            // init runs right after creation, before any query or write can reach the helper.
            databaseHelper = new ControllerContentProviderDatabaseHelper(context);
            databaseHelper.init();
        }
    }

    public void clearAllData() {
        // A null where clause with null args matches every row, so the active backend is emptied.
        delete(null, null);
    }

    /**
     * One row's pairing as read by getAssignedPlayerIds, copied straight from the cursor.
     */
    public static class AssignedPlayerId {
        public int playerId;
        public int inputDeviceId;
    }

    public List<AssignedPlayerId> getAssignedPlayerIds() {
        List<AssignedPlayerId> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projection = { "player_num", "input_device_id" };
            // No selection, so every row is returned, including rows holding the unassigned player
            // or invalid device markers.
            cursor = query(projection, null, null, null);
            if (cursor != null) {
                // A null cursor leaves the list empty rather than throwing.
                while (cursor.moveToNext()) {
                    AssignedPlayerId apInfo = new AssignedPlayerId();
                    // Column indexes follow the projection order: 0 is player_num, 1 is
                    // input_device_id.
                    apInfo.playerId = cursor.getInt(0);
                    apInfo.inputDeviceId = cursor.getInt(1);
                    result.add(apInfo);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public int getPlayerIdByInputDevice(int inputDeviceId) {
        Cursor cursor = null;
        try {
            String[] projection = { "player_num" };
            String selection = "input_device_id = ?";
            String[] selectionArgs = { String.valueOf(inputDeviceId) };

            cursor = query(projection, selection, selectionArgs, null);
            // Only the first match is read; with no sort order, which row wins among duplicates is
            // up to the backend.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return ControllerConstants.UNASSIGNED_PLAYER_ID;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same lookup as the single-argument overload, but the row must also carry this exact
     * descriptor.
     */
    public int getPlayerIdByInputDevice(String inputDeviceDescriptor, int inputDeviceId) {
        Cursor cursor = null;
        try {
            String[] projection = { "player_num" };
            String selection = "input_device_descriptor = ? and " +
                               "input_device_id = ?";
            String[] selectionArgs = { inputDeviceDescriptor, String.valueOf(inputDeviceId) };

            cursor = query(projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(0);
            } else {
                return ControllerConstants.UNASSIGNED_PLAYER_ID;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Result of getUnassignedBluetoothInfoByDeviceDescriptor; both fields come from one row.
     */
    static class UnassignedBluetoothInfo {
        int playerId;
        String bluetoothAddress;
    }

    public UnassignedBluetoothInfo getUnassignedBluetoothInfoByDeviceDescriptor(String inputDeviceDescriptor) {
        Cursor cursor = null;
        try {
            String[] projection = { "bt_address", "player_num" };
            String selection = "bt_address is not null and " +
                               "bt_address != '' and " +
                               "(input_device_descriptor is null or " +
                               "input_device_descriptor = '' or " +
                               "input_device_descriptor = ?) and " +
                               "input_device_id = ?";
            // Matches a row that has a Bluetooth address, a blank or equal descriptor, and a
            // device id still at the invalid marker. Example: a row with bt_address set, an empty
            // descriptor and input_device_id equal to INVALID_INPUT_DEVICE_ID matches whatever
            // descriptor is passed.
            String[] selectionArgs = { inputDeviceDescriptor, String.valueOf(ControllerConstants.INVALID_INPUT_DEVICE_ID) };
            cursor = query(projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                UnassignedBluetoothInfo unassignedBluetoothInfo = new UnassignedBluetoothInfo();
                unassignedBluetoothInfo.bluetoothAddress = cursor.getString(0);
                unassignedBluetoothInfo.playerId = cursor.getInt(1);
                return unassignedBluetoothInfo;
            } else {
                // Null, not an empty object, signals that no candidate exists, so callers must
                // check for it.
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public String getBluetoothAddressByDeviceDescriptor(String inputDeviceDescriptor) {
        Cursor cursor = null;
        try {
            String[] projection = { "bt_address" };
            String selection = "bt_address is not null and " +
                               "bt_address != '' and " +
                               "input_device_descriptor = ?";
            String[] selectionArgs = { inputDeviceDescriptor };
            cursor = query(projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returned by both Bluetooth lookups below; when found by input device, inputDeviceId simply
     * echoes the argument.
     */
    public static class BluetoothInfoByAddress {
        public int playerId;
        public int inputDeviceId;
        public String bluetoothName;
    }

    public BluetoothInfoByAddress getBluetoothInfoByAddress(String bluetoothAddress) {
        Cursor cursor = null;
        try {
            String[] projection = { "player_num", "input_device_id", "bt_name" };
            String selection = "bt_address = ?";
            String[] selectionArgs = { bluetoothAddress };
            cursor = query(projection, selection, selectionArgs, null);
            // On a fresh cursor moveToNext lands on the first row, just as moveToFirst would.
            if (cursor != null && cursor.moveToNext()) {
                BluetoothInfoByAddress info = new BluetoothInfoByAddress();
                info.playerId = cursor.getInt(0);
                info.inputDeviceId = cursor.getInt(1);
                info.bluetoothName = cursor.getString(2);
                return info;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public BluetoothInfoByAddress getBluetoothInfoByInputDevice(int inputDeviceId) {
        Cursor cursor = null;
        try {
            String[] projection = { "player_num", "input_device_id", "bt_name" };
            String selection = "input_device_id = ?";
            String[] selectionArgs = { String.valueOf(inputDeviceId) };
            cursor = query(projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                BluetoothInfoByAddress info = new BluetoothInfoByAddress();
                info.playerId = cursor.getInt(0);
                info.inputDeviceId = cursor.getInt(1);
                info.bluetoothName = cursor.getString(2);
                return info;
            } else {
                return null;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes only the address and name, leaving player and device columns for
     * updateBluetoothEntry; it inserts without checking for an existing row with this address.
     */
    public void insertBluetoothEntry(String bluetoothAddress, String bluetoothName) {
        ContentValues values = new ContentValues();
        values.put("bt_address", bluetoothAddress);
        values.put("bt_name", bluetoothName);
        insert(values);
    }

    public int updateBluetoothEntry(String bluetoothAddress, int playerId, String inputDeviceDescriptor, int inputDeviceId) {
        ContentValues values = new ContentValues();
        values.put("player_num", playerId);
        values.put("input_device_descriptor", inputDeviceDescriptor);
        values.put("input_device_id", inputDeviceId);
        String whereClause = "bt_address = ?";
        String[] whereArgs = { bluetoothAddress };
        // Returns the count of changed rows; 0 means no row has this address, and nothing is
        // inserted in that case.
        return update(values, whereClause, whereArgs);
    }

    public void updateOrInsertInputDevice(int playerId, String inputDeviceDescriptor, int inputDeviceId) {
        ContentValues values = new ContentValues();
        values.put("player_num", playerId);
        values.put("input_device_descriptor", inputDeviceDescriptor);
        values.put("input_device_id", inputDeviceId);

        // Targets only a row for this player and descriptor whose device id is still the invalid
        // marker, the state unassignByDeviceId leaves behind, so a reconnecting controller reuses
        // its old row.
        String inputDeviceWhereClause = "player_num = ? and " +
                                        "input_device_descriptor = ? and " +
                                        "input_device_id = ?";
        String[] inputDeviceWhereArgs = { String.valueOf(playerId), inputDeviceDescriptor, String.valueOf(ControllerConstants.INVALID_INPUT_DEVICE_ID) };

        // When no such row exists the update returns 0 and the same values are inserted. Example:
        // player 2 returns with descriptor X and new id 7; a row (2, X, invalid) becomes (2, X,
        // 7), otherwise a row (2, X, 7) is added.
        if (update(values, inputDeviceWhereClause, inputDeviceWhereArgs) == 0) {
            insert(values);
        }
    }

    public int unassignByDeviceId(int inputDeviceId) {
        ContentValues values = new ContentValues();
        // Only the device id is reset; player_num and the descriptor stay, which is what lets
        // updateOrInsertInputDevice find the row again.
        values.put("input_device_id", ControllerConstants.INVALID_INPUT_DEVICE_ID);

        String whereClause = "input_device_id = ?";
        String[] whereArgs = { String.valueOf(inputDeviceId) };
        return update(values, whereClause, whereArgs);
    }

    /**
     * Gives the first row's device id for this player, which can itself be the invalid marker once
     * the device has been unassigned.
     */
    public int getDeviceIdForPlayer(int playerId) {
        Cursor cursor = null;
        try {
            String[] projection = { "input_device_id" };
            String selection = "player_num = ?";
            String[] selectionArgs = { Integer.toString( playerId) };
            cursor = query(projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(0);
            } else {
                return ControllerConstants.INVALID_INPUT_DEVICE_ID;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public int clearPlayerIdFromDisconnectedDevice(int playerId) {
        ContentValues values = new ContentValues();
        values.put("player_num", ControllerConstants.UNASSIGNED_PLAYER_ID);

        // Touches only this player's rows that have no live device, so a player still bound to a
        // connected device keeps its number.
        String whereClause = "player_num = ? and " + "input_device_id = ?";
        String[] whereArgs = { String.valueOf(playerId), String.valueOf(ControllerConstants.INVALID_INPUT_DEVICE_ID) };
        return update(values, whereClause, whereArgs);
    }

    //Private section

    private static final Uri contentUri = Uri.parse("content://tv.zalvetra.controllerdata/");

    /**
     * The same projection, selection and arguments go to either backend unchanged.
     */
    private Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (useOuyaFramework) {
            return contentResolver.query(contentUri, projection, selection, selectionArgs, sortOrder);
        } else {
            return databaseHelper.query(projection, selection, selectionArgs, sortOrder);
        }
    }

    private int update(ContentValues values, String whereClause, String[] whereArgs) {
        if (useOuyaFramework) {
            return contentResolver.update(contentUri, values, whereClause, whereArgs);
        } else {
            return databaseHelper.update(values, whereClause, whereArgs);
        }
    }

    /**
     * Returns the deleted-row count from either backend; clearAllData ignores it.
     */
    private int delete(String whereClause, String[] whereArgs) {
        if (useOuyaFramework) {
            return contentResolver.delete(contentUri, whereClause, whereArgs);
        } else {
            return databaseHelper.delete(whereClause, whereArgs);
        }
    }

    private Uri insert(ContentValues values) {
        if (useOuyaFramework) {
            return contentResolver.insert(contentUri, values);
        } else {
            long id = databaseHelper.insert(values);

            // The local helper reports failure as -1, which is logged and turned into a null Uri;
            // the resolver path returns whatever the resolver gives, and callers in this class
            // ignore the result.
            if (id == -1) {
                Log.e("ControllerServiceHelper", "Failed to insert row!");
                return null;
            } else {
                // On success the new row id is appended to the fixed URI, so id 5 yields that URI
                // followed by 5.
                return Uri.withAppendedPath(contentUri, Long.toString(id));
            }
        }
    }
}
