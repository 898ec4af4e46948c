/*
 * SQLite store with one table, one row per known controller. It holds Bluetooth identity, input
 * device descriptor and id, and player number. init must run before query, insert, delete or
 * update, because they all use the database field that init sets.
 */
package tv.zalvetra.console.internal.hardware.controllerdata;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ControllerContentProviderDatabaseHelper extends SQLiteOpenHelper {

	public static final String TABLE_NAME = "controllerdata";
	public static final String DATABASE_NAME = "ControllerData";

	/**
	 * Any change to this number wipes the table on the next open, through onUpgrade or
	 * onDowngrade.
	 */
	private static final int CURRENT_VERSION = 5;
	private SQLiteDatabase database;

	public ControllerContentProviderDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, CURRENT_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// input_device_id and player_num default to -1, so a row inserted without them reads as
		// unassigned.
		String mainTableString =
				"create table " + TABLE_NAME + "( " +
					"_id integer primary key autoincrement," +
					"bt_address text," +
					"bt_name text," +
					"input_device_descriptor text," +
					"input_device_id integer default -1," +
					"player_num integer default -1 " +
				")";
		db.execSQL(mainTableString);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("OUYAControllerDB", "Recreating controller data database (was " + oldVersion + ", now " + newVersion + ")...");
		// A downgrade keeps no data: the table is dropped and recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("OUYAControllerDB", "Recreating controller data database (was " + oldVersion + ", now " + newVersion + ")...");
		// An upgrade is handled the same way as a downgrade; no rows are migrated between schema
		// versions.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	public void init() {
		database = this.getWritableDatabase();
	}

	/**
	 * No grouping or having clause is used; callers supply only the projection, filter and sort.
	 */
	public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return database.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	public long insert(ContentValues values) {
		return database.insert(TABLE_NAME, null, values);
	}

	public int delete(String selection, String[] selectionArgs) {
		return database.delete(TABLE_NAME, selection, selectionArgs);
	}

	public int update(ContentValues values, String selection, String[] selectionArgs) {
		return database.update(TABLE_NAME, values, selection, selectionArgs);
	}
}
