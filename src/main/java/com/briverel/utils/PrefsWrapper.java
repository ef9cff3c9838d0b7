/*
 * Stores key/value settings in a private SQLite table of TEXT values, with one row per key and
 * optional encryption for strings. The constructor opens a writable database through the nested
 * helper. Each put first runs an UPDATE on the key and INSERTs only when no row matched. Each get
 * reads the single value column and falls back to a type-specific default when the key is missing
 * or anything throws. The nested Prefs class wraps every call in its own open, call and close
 * cycle on App.getContext().
 */
package com.briverel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briverel.App;

public class PrefsWrapper {

	private static final String DATABASE_NAME = "com.briverel.preferences";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE_NAME = "preferences";
	/**
	 * Null until openDatabase succeeds, and null again after close; every method reaches it inside
	 * a try block, so a null handle makes it return its default.
	 */
	private SQLiteDatabase database;
	/**
	 * Built lazily by initCipher, so instances that never encrypt or decrypt never create one.
	 */
	private AES cipher;
	/**
	 * Set only after a successful open; close clears it together with database.
	 */
	private boolean open = false;
	public static final double ZERO_VALUE = 0.00000000001;
 
	public static final String KEY_USERDATA= "f5g5s3f";

	public static final String KEY_CALL_NUMBER= "call_number";
	public static final String KEY_CALL_TIME= "call_time";
	public static final String KEY_CALLBACK_NUMBER= "callback_number";
	

	
	private Context context = null;
	DatabaseHelper dbHelper;

	/**
	 * Opens the database right away, so the instance can serve reads and writes as soon as it is
	 * built.
	 */
	public PrefsWrapper(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
		openDatabase();
	}

	private void openDatabase() {
		try {
			// Skips reopening while a handle is held, so a repeated call keeps the same
			// connection.
			if (database == null || !open) {
				database = dbHelper.getWritableDatabase();
				open = true;
			}
		} catch (SQLException e) {
			// A failed open leaves database null and open false.
			e.printStackTrace();
		}
	}

	/**
	 * Closes through the helper, which owns the connection; make this the last call, since later
	 * calls on this instance find no database.
	 */
	public void close() {
		dbHelper.close();
		database = null;
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	private void initCipher() {
		if (cipher == null)
			cipher = new AES(context);
	}

	/**
	 * True when a row with this key exists, whatever its value, including a stored empty string.
	 */
	public boolean hasKey(String key) {
		boolean exist = false;
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			if (cursor.moveToFirst())
				exist = true;
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}

	/**
	 * Returns true only if a row was deleted, so removing an absent key gives false.
	 */
	public boolean remove(String key) {
		boolean isSuccess = false;
		try {
			int res = this.database.delete(TABLE_NAME, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * With encrypt set, the stored text is the cipher's output, so it must be read back with
	 * getString(key, true).
	 */
	public boolean putString(String key, String value, boolean encrypt) {
		boolean isSuccess = false;
		try {
			if (encrypt) {
				initCipher();
				value = cipher.encrypt(value);
			}

			ContentValues newValue = new ContentValues();
			newValue.put("value", value);
			newValue.put("key", key);

			// The key is the table's primary key, so this touches at most one row; the first
			// putString("a", "x") updates nothing and falls through to the insert, while a second
			// call updates that row and returns true here.
			int res = this.database.update(TABLE_NAME, newValue, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
			if (isSuccess)
				return true;
			// insert returns -1 on failure, so any row id of zero or more counts as success.
			long id = this.database.insert(TABLE_NAME, null, newValue);
			if (id > -1L) {
				isSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public boolean putBoolean(String key, boolean value) {
		boolean isSuccess = false;
		try {
			ContentValues newValue = new ContentValues();
			// ContentValues binds a Boolean as 1 or 0, which the TEXT column keeps as text that
			// getBoolean reads back with getInt.
			newValue.put("value", value);
			newValue.put("key", key);
			int res = this.database.update(TABLE_NAME, newValue, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
			if (isSuccess)
				return true;
			long id = this.database.insert(TABLE_NAME, null, newValue);
			if (id > -1L) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public boolean putDouble(String key, Double value) {
		boolean isSuccess = false;
		try {
			ContentValues newValue = new ContentValues();
			// Numbers land in a TEXT column and are kept as text; for example, putFloat(k, 1.5f)
			// stores "1.5", and getFloat turns it back into 1.5f through getDouble.
			newValue.put("value", value);
			newValue.put("key", key);

			int res = this.database.update(TABLE_NAME, newValue, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
			if (isSuccess)
				return true;
			long id = this.database.insert(TABLE_NAME, null, newValue);
			if (id > -1L) {
				isSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public boolean putFloat(String key, float value) {
		boolean isSuccess = false;
		try {
			ContentValues newValue = new ContentValues();
			newValue.put("value", value);
			newValue.put("key", key);

			int res = this.database.update(TABLE_NAME, newValue, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
			if (isSuccess)
				return true;
			long id = this.database.insert(TABLE_NAME, null, newValue);
			if (id > -1L) {
				isSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Follows the same update-then-insert path as putString; getInteger returns 0 both for a
	 * stored zero and for a missing key.
	 */
	public boolean putInt(String key, int value) {
		boolean isSuccess = false;
		try {
			ContentValues newValue = new ContentValues();
			newValue.put("value", value);
			newValue.put("key", key);

			int res = this.database.update(TABLE_NAME, newValue, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
			if (isSuccess)
				return true;
			long id = this.database.insert(TABLE_NAME, null, newValue);
			if (id > -1L) {
				isSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	public boolean putLong(String key, long value) {
		boolean isSuccess = false;
		try {
			ContentValues newValue = new ContentValues();
			newValue.put("value", value);
			newValue.put("key", key);

			int res = this.database.update(TABLE_NAME, newValue, "`key`=?", new String[] { key });
			if (res > 0) {
				isSuccess = true;
			}
			if (isSuccess)
				return true;
			long id = this.database.insert(TABLE_NAME, null, newValue);
			if (id > -1L) {
				isSuccess = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Returns "" for a missing key or on error. If decryption throws after the read, the raw
	 * stored text is returned instead, because value was assigned before decrypting.
	 */
	public String getString(String key, boolean decrypt) {
		String value = "";
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			try {
				if (cursor.moveToFirst()) {
					value = cursor.getString(0);
					if (decrypt) {
						initCipher();
						value = cipher.decrypt(value);
					}
				}
			} finally {
				// Runs even when decrypt throws, so the cursor is closed before the outer catch
				// sees the exception.
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public Boolean getBoolean(String key) {
		Boolean value = false;
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			if (cursor.moveToFirst()) {
				// Only a stored value that reads as integer 1 is true; a missing key, 0 or
				// non-numeric text gives false.
				value = (cursor.getInt(0) == 1);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public Float getFloat(String key) {
		// NaN, not 0, marks a missing key here, so callers can tell absence from a stored zero
		// with Float.isNaN.
		Float value = Float.NaN;
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			if (cursor.moveToFirst()) {
				value = (float) cursor.getDouble(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	public Integer getInteger(String key) {
		Integer value = 0;
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			if (cursor.moveToFirst()) {
				value = cursor.getInt(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * A missing key reads as 0L, the same as a stored zero; use hasKey to tell them apart.
	 */
	public Long getLong(String key) {
		Long value = 0L;
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			if (cursor.moveToFirst()) {
				value = cursor.getLong(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * A missing key reads as 0.0, the same as a stored zero.
	 */
	public Double getDouble(String key) {
		Double value = 0.0;
		try {
			Cursor cursor = this.database.rawQuery("SELECT `value` FROM " + TABLE_NAME + " WHERE `key`=?",
					new String[] { key });
			if (cursor.moveToFirst()) {
				value = cursor.getDouble(0);
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Deletes every row, and returns false when the table was already empty because nothing was
	 * removed.
	 */
	public boolean clear() {
		boolean isSuccess = false;
		try {
			int res = this.database.delete(TABLE_NAME, null, null);
			if (res > 0) {
				isSuccess = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}

	/**
	 * Creates the database file on first use, at version 1.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// IF NOT EXISTS lets the statement run when the table is already there, and the
			// primary key keeps one row per key.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + "`key` TEXT PRIMARY KEY," + "`value` TEXT"
					+ ")");
		}

		/**
		 * Left empty; raising DATABASE_VERSION would run this and leave the table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

	/**
	 * Each static shortcut builds a new wrapper on the application context, makes one call and
	 * closes it, so no connection outlives a call and every call pays one open and close.
	 */
	public static class Prefs {

		public static boolean hasKey(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.hasKey(key);
			prefs.close();
			return res;
		}

		public static boolean remove(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.remove(key);
			prefs.close();
			return res;
		}

		public static boolean putString(String key, String value, boolean encrypt) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.putString(key, value, encrypt);
			prefs.close();
			return res;
		}

		public static boolean putBoolean(String key, boolean value) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.putBoolean(key, value);
			prefs.close();
			return res;
		}

		public static boolean putDouble(String key, Double value) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.putDouble(key, value);
			prefs.close();
			return res;
		}

		public static boolean putFloat(String key, float value) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.putFloat(key, value);
			prefs.close();
			return res;
		}

		public static boolean putInt(String key, int value) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.putInt(key, value);
			prefs.close();
			return res;
		}

		public static boolean putLong(String key, long value) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.putLong(key, value);
			prefs.close();
			return res;
		}

		/**
		 * The decrypt flag must match the encrypt flag that putString used for the same key.
		 */
		public static String getString(String key, boolean decrypt) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			String res = prefs.getString(key, decrypt);
			prefs.close();
			return res;
		}

		public static Boolean getBoolean(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			Boolean res = prefs.getBoolean(key);
			prefs.close();
			return res;
		}

		public static Float getFloat(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			Float res = prefs.getFloat(key);
			prefs.close();
			return res;
		}

		public static Integer getInteger(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			Integer res = prefs.getInteger(key);
			prefs.close();
			return res;
		}

		public static Long getLong(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			Long res = prefs.getLong(key);
			prefs.close();
			return res;
		}

		public static Double getDouble(String key) {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			Double res = prefs.getDouble(key);
			prefs.close();
			return res;
		}

		public static boolean clearAll() {
			PrefsWrapper prefs = new PrefsWrapper(App.getContext());
			boolean res = prefs.clear();
			prefs.close();
			return res;
		}

	}

}
