/*
 * Serves city lookups from a reference database shipped as a raw resource. open copies that
 * resource into the app's databases directory when no readable copy is there, then opens it. The
 * query methods need a successful open first and map between city id, code, name and parent id.
 * Query errors go to MyLog.logException, and the methods then return null or an empty list.
 */
package com.briverel.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.briverel.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerDB {

	/**
	 * Ends with a slash, so DATABASE_FILE can be appended directly.
	 */
	private final String DATABASE_DIR;
	private static final String DATABASE_FILE = "server.2.db";
	private SQLiteDatabase database;
	private Context context;
	private boolean open = false;

	public ServerDB(Context context) {
		this.context = context;
		// The app's own databases directory, wherever the system keeps it.
		DATABASE_DIR = context.getDatabasePath(DATABASE_FILE).getParent() + "/";
	}

	public void open() {
		try {
			// A missing or unreadable file triggers the copy first; if the copy throws, the catch
			// below leaves open false and database null.
			if (!databaseExists()) {
				copyDatabase();
			}
			// Keeps an existing handle, so repeated open calls do not open a second connection.
			if (database == null) {
				database = SQLiteDatabase.openOrCreateDatabase(DATABASE_DIR + DATABASE_FILE, null);
			}
			open = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Expects a prior successful open, since it closes the handle without checking it.
	 */
	public void close() {
		database.close();
		database = null;
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	/**
	 * Probes by opening the file read-only; an SQLiteException means no usable file, and a
	 * successful probe is closed at once.
	 */
	public boolean databaseExists() {
		SQLiteDatabase checkDB = null;
		try {
			checkDB = SQLiteDatabase.openDatabase(DATABASE_DIR + DATABASE_FILE, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {
		}

		if (checkDB != null)
			checkDB.close();

		return checkDB != null ? true : false;
	}

	// Copies the bundled city database from raw resources into the app's database directory
	public void copyDatabase() throws IOException {

		File file = new File(DATABASE_DIR);
		if (!file.exists())
			file.mkdirs();

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(DATABASE_DIR + DATABASE_FILE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw e;
		}
		InputStream fis = context.getResources().openRawResource(R.raw.serverdb);

		// Copies in 8 KB chunks until read returns no more bytes.
		byte[] buffer = new byte[8192];
		int c;
		try {
			while ((c = fis.read(buffer)) > 0) {
				fos.write(buffer, 0, c);
				fos.flush();
			}
		} catch (IOException e) {
			// On a failed read or write, both streams are closed and the partial file is deleted
			// before rethrowing, so the next open finds no database and copies again.
			try {
				fis.close();
				fos.close();
			} catch (IOException ignored) {
			}
			new File(DATABASE_DIR + DATABASE_FILE).delete();
			throw e;
		}
		try {
			fis.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the first matching row only. String.valueOf on a null code yields the text "null", so
	 * that query finds a row only if a city has that code.
	 */
	public String getIdByCode(String code) {
		String id = null;
		try {
			Cursor cursor = database.rawQuery("select id from city where bdcode = ?",
					new String[] { String.valueOf(code) });
			if (cursor != null && cursor.moveToFirst()) {
				id = cursor.getString(0);
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}

		return id;
	}

	public String getIdByName(String name) {
		String id = null;
		// A null name returns null without querying; otherwise the name is trimmed and the two
		// suffix literals are removed before an exact match on the name column.
		if (name != null) {
			try {
				Cursor cursor = database.rawQuery(
						"select id from city where `name` = ?",
						new String[] { name.trim().replace("市", "").replace("特别行政区", "") });
				if (cursor != null && cursor.moveToFirst()) {
					id = cursor.getString(0);
				}
				if (cursor != null)
					cursor.close();
			} catch (Exception e) {
				MyLog.logException(this, e);
			}
		}
		return id;
	}

	public String getCodeById(String id) {
		String code = null;
		try {
			Cursor cursor = database.rawQuery("select bdcode from city where id = ?",
					new String[] { String.valueOf(id) });
			if (cursor != null && cursor.moveToFirst()) {
				code = cursor.getString(0);
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
		return code;
	}

	public String getNameById(String id) {
		String name = null;
		try {
			Cursor cursor = database.rawQuery("select name from city where id = ?",
					new String[] { String.valueOf(id) });
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
			if (cursor != null)
				cursor.close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
		return name;
	}

	/**
	 * Returns one map per child row, keyed by every column name of city, with each value read as a
	 * string; no children, or an error, gives an empty list.
	 */
	public List<Map<String, String>> getChildren(String pid) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			Cursor cursor = database.rawQuery("select * from city where pid = ?",
					new String[] { String.valueOf(pid) });
			while (cursor.moveToNext()) {
				Map<String, String> map = new HashMap<String, String>();
				for (String col : cursor.getColumnNames()) {
					int index = cursor.getColumnIndex(col);
					map.put(col, cursor.getString(index));
				}
				list.add(map);
			}
			cursor.close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
		return list;
	}
}
