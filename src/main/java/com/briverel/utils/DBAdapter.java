/*
 * Wraps one SQLite database holding four tables (chat messages, cached user profiles, contacts and
 * notifications) behind methods that save model objects and read them back. A nested
 * SQLiteOpenHelper creates the tables from the SQL constants below and rebuilds the userinfo and
 * messages tables on upgrade. Most methods use the database field, which is set only by open(), so
 * open() must come first; close() releases the helper and clears the opened flag. Messages are
 * skipped on save when a row with the same toUsername, content and time exists, while contacts and
 * user info are replaced by deleting matching rows before inserting.
 */
package com.briverel.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briverel.App;
import com.briverel.api.model.Contact;
import com.briverel.api.model.Notify;
import com.briverel.api.model.UserMessage;
import com.briverel.model.UserInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class DBAdapter {
	// class<DatabaseHelper> override onCreate and onUpgrade
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Passing databaseName and databaseVersion lets SQLiteOpenHelper create the file on first
		 * use and call onUpgrade whenever the stored version is below 3.
		 */
		DatabaseHelper(Context context) {
			super(context, DBAdapter.databaseName, null, DBAdapter.databaseVersion);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only for a new database file. If one statement throws, the exception is printed
			// and swallowed, and the statements after it in this block do not run.
			try {
				db.execSQL(DBAdapter.createMessagesSql);
				db.execSQL(DBAdapter.createUserInfoSql);
				db.execSQL(DBAdapter.createContactSql);
				db.execSQL(DBAdapter.createNotifySql);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The checks test oldVersion and add up. From version 1 both branches run and rebuild
			// userinfo and messages; from version 2 only messages is rebuilt. Dropping discards
			// every row in those tables, and contact and notify are left as they are.
			if (oldVersion == 1) {
				db.execSQL("DROP TABLE " + DBAdapter.userInfoTable);
				db.execSQL(DBAdapter.createUserInfoSql);
			}
			if (oldVersion < 3) {
				db.execSQL("DROP TABLE " + DBAdapter.messagesTable);
				db.execSQL(DBAdapter.createMessagesSql);
			}
		}
	}

	public boolean isOpen() {
		return opened;
	}

	/**
	 * Log tag passed to MyLog in clearAllTables.
	 */
	static String tag = "DBAdapter";

	private static final String userInfoTable = "userinfo";
	private static final String messagesTable = "messages";
	private static final String contactTable = "contact";
	private static final String notifyTable = "notify";

	private final Context context;
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the stored value as
	 * oldVersion.
	 */
	private static final int databaseVersion = 3;
	private static final String databaseName = "com.briverel.db";
	private DatabaseHelper dbHelper;

	private boolean opened = false;

	private static final String createUserInfoSql = "CREATE TABLE IF NOT EXISTS " + userInfoTable
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "username TEXT,nickname TEXT,sex INTEGER,sign TEXT,update_date INTEGER,mark TEXT);";

	/**
	 * The id column is TEXT and separate from the autoincrement _id. getConversations relies on
	 * _id growing with insertion order to find each session's newest row.
	 */
	private static final String createMessagesSql = "CREATE TABLE IF NOT EXISTS " + messagesTable
			+ " (id TEXT,_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "username TEXT,toUsername TEXT,sessionKey TEXT,time INTEGER,isRead BOOLEAN,content TEXT,jsonData TEXT);";

	private static final String createContactSql = "CREATE TABLE IF NOT EXISTS " + contactTable
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "username TEXT,friendName TEXT,nickname TEXT,groupName TEXT,memoName TEXT,addDate INTEGER);";

	/**
	 * id is a plain INTEGER PRIMARY KEY, so inserting a notify whose id already exists fails and
	 * SQLiteDatabase.insert returns -1. The dates are TEXT and are compared as strings.
	 */
	private static final String createNotifySql = "CREATE TABLE IF NOT EXISTS " + notifyTable
			+ " (id INTEGER PRIMARY KEY,"
			+ "toUser TEXT,title TEXT,content TEXT,jsonData TEXT,addDate TEXT,beginDate TEXT,endDate TEXT,state TEXT,type INTEGER);";

	/**
	 * Null until open() succeeds. It still refers to the closed database after close().
	 */
	private SQLiteDatabase database;

	public DBAdapter(Context ctx) {
		context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * getWritableDatabase may create or upgrade the file. On SQLException the error is printed,
	 * opened stays false and database keeps its previous value. Returns this so a call can be
	 * chained.
	 */
	public DBAdapter open() {
		try {
			database = dbHelper.getWritableDatabase();
			opened = true;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * Closing the helper closes the database it handed out, so queries after this fail until
	 * open() is called again.
	 */
	public void close() {
		dbHelper.close();
		opened = false;
	}

	/**
	 * Removes rows but keeps the tables. If one delete throws, the error is logged and the deletes
	 * after it are skipped.
	 */
	public void clearAllTables() {
		try {
			database.delete(contactTable, null, null);
			database.delete(messagesTable, null, null);
			database.delete(notifyTable, null, null);
			database.delete(userInfoTable, null, null);
		} catch (Exception e) {
			MyLog.logException(tag, e);
		}
	}

	/**
	 * Returns the session's messages oldest first, or an empty list when none match.
	 */
	public List<UserMessage> getMessagesBySessionKey(String sessionKey) {
		List<UserMessage> result = new ArrayList<UserMessage>();

		Cursor c = database.query(messagesTable, new String[] { "id", "username", "toUsername", "content", "isRead",
				"time", "jsonData" }, "sessionKey=?", new String[] { String.valueOf(sessionKey) }, null, null,
				"time ASC");
		while (c.moveToNext()) {
			UserMessage userMessage = new UserMessage();

			userMessage.setId(c.getInt(0));
			userMessage.setUsername(c.getString(1));
			userMessage.setToUsername(c.getString(2));
			userMessage.setContent(c.getString(3));
			userMessage.setIsRead(c.getInt(4));
			userMessage.setTime(c.getLong(5));
			userMessage.setJsonData(c.getString(6));

			result.add(userMessage);
		}
		c.close();

		return result;
	}

	/**
	 * Returns only the last saveMessage result, so it is -1 for an empty list or when the last
	 * message was a duplicate, even if earlier ones were inserted.
	 */
	public long saveMessages(List<UserMessage> messages) {
		long result = -1;
		for (UserMessage message : messages) {
			result = saveMessage(message);
		}

		return result;
	}

	public long saveMessage(UserMessage message) {
		// use combination of toUsername, time and content to identify if this
		// message has been saved already
		Cursor cu = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=? and %s=? and %s=? LIMIT 1",
				messagesTable, "toUsername", "content", "time"), new String[] { message.getToUsername(),
				message.getContent(), message.getTime() + "" });
		// A row matching toUsername, content and time counts as already saved, and -1 is returned
		// without inserting.
		boolean saved = cu != null && cu.moveToFirst();
		if (cu != null)
			cu.close();
		if (saved)
			return -1; // returns if the message has been saved already

		return database.insert(messagesTable, null, message.getContentValues());
	}

	/**
	 * Each map needs username, toUsername, content and time keys, with time held as a Long. A
	 * missing key throws NullPointerException and a non-Long time throws ClassCastException. No id
	 * is stored, and the isRead argument applies to every row.
	 */
	public long insertMessageMaps(List<HashMap<String, Object>> messages, boolean isRead) {
		long result = -1;

		for (HashMap<String, Object> msgMap : messages) {
			// use combination of toUsername, time and content to identify if
			// this message has been saved already
			ContentValues values = new ContentValues();
			values.put("username", msgMap.get("username").toString());
			values.put("toUsername", msgMap.get("toUsername").toString());
			values.put("content", msgMap.get("content").toString());
			values.put("time", (Long) msgMap.get("time"));
			values.put("isRead", isRead ? 1 : 0);
			// sessionKey is derived from sender and recipient by UserMessage.getSessionKey, and
			// the session queries and getConversations group by it.
			values.put("sessionKey",
					UserMessage.getSessionKey(msgMap.get("username").toString(), msgMap.get("toUsername").toString()));

			Cursor cu = database
					.rawQuery(
							String.format("SELECT * FROM %s WHERE %s=? and %s=? and %s=? LIMIT 1", messagesTable,
									"toUsername", "content", "time"),
							new String[] { msgMap.get("toUsername").toString(), msgMap.get("content").toString(),
									msgMap.get("time").toString() });
			boolean saved = cu != null && cu.moveToFirst();
			if (cu != null)
				cu.close();
			if (saved)
				continue; // skip the message has been saved already

			// Skipped duplicates leave result unchanged, so -1 is returned only when nothing was
			// inserted.
			result = database.insert(messagesTable, null, values);
		}
		return result;
	}

	/**
	 * Insert messages into the message table in the local database, skipping
	 * the ones already saved
	 * 
	 * @param messages
	 * @param isRead
	 * @return row id of the last inserted message, or -1
	 */
	public long insertNewMessages(List<UserMessage> messages, boolean isRead) {
		// The isRead argument replaces whatever read state each message carries.
		long result = -1;
		for (UserMessage message : messages) {
			// use combination of toUsername, time and content to identify if
			// this message has been saved already
			ContentValues values = new ContentValues();
			values.put("id", message.getId());
			values.put("username", message.getUsername());
			values.put("toUsername", message.getToUsername());
			values.put("content", message.getContent());
			values.put("time", message.getTime());
			values.put("isRead", isRead ? 1 : 0);
			values.put("sessionKey", UserMessage.getSessionKey(message.getUsername(), message.getToUsername()));

			Cursor cu = database.rawQuery(String.format("SELECT * FROM %s WHERE %s=? and %s=? and %s=? LIMIT 1",
					messagesTable, "toUsername", "content", "time"), new String[] { message.getToUsername(),
					message.getContent(), message.getTime() + "" });
			boolean saved = cu != null && cu.moveToFirst();
			if (cu != null)
				cu.close();
			if (saved)
				continue; // skip the message has been saved already

			result = database.insert(messagesTable, null, values);
		}

		return result;
	}

	// return the latest time of a message
	public long getLastMessageTime() {
		// Returns 0 when the table is empty or the query throws. LIMIT rides on the orderBy
		// string.
		try {
			Cursor cu = database.query(messagesTable, new String[] { "time" }, null, null, null, null,
					"time DESC LIMIT 1");

			if (cu.moveToFirst()) {
				long time = cu.getLong(0);
				cu.close();
				return time;
			}
			cu.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Get count of unread messages
	 * 
	 * @return
	 */
	public int getUnreadMessageCount() {
		// Counts unread rows whose recipient is the current user. A null username is bound as the
		// text "null" by String.valueOf. Any exception, including one from App.getCurrentUser(),
		// yields 0.
		int count = 0;

		try {
			String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND isRead=0", messagesTable, "toUsername");
			Cursor cu = database.rawQuery(sql, new String[] { String.valueOf(App.getCurrentUser().getUsername()) });
			if (cu != null && cu.moveToFirst()) {
				count = cu.getInt(0);
			}
			if (cu != null)
				cu.close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}

		return count;
	}

	/**
	 * Get count of unread messages from sessionKey
	 * 
	 * @param sessionKey
	 * @return
	 */
	public int getUnreadCountBySession(String sessionKey) {
		int count = 0;

		try {
			// Same count as getUnreadMessageCount, further limited to one session.
			String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s=? AND %s=? AND isRead=0", messagesTable,
					"toUsername", "sessionKey");
			Cursor cu = database.rawQuery(sql, new String[] {
					String.valueOf(App.getCurrentUser().getUsername()), String.valueOf(sessionKey) });
			if (cu != null && cu.moveToFirst()) {
				count = cu.getInt(0);
			}
			if (cu != null)
				cu.close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}

		return count;
	}

	/**
	 * Marks every row of the session read, whichever side sent it, and returns the number of rows
	 * changed, or 0 on error.
	 */
	public int markSessionRead(String sessionKey) {
		int state = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("isRead", 1);
			state = database.update(messagesTable, values, "sessionKey=?",
					new String[] { String.valueOf(sessionKey) });
		} catch (Exception e) {
			MyLog.logException(this, e);
		}

		return state;
	}

	/**
	 * Opens and closes the database itself, so the adapter is closed on return even if it was open
	 * before, and open() must be called again before other queries. If the delete throws, close()
	 * is skipped.
	 */
	public int deleteMessage(int messageID) {
		int result = 0;
		try {
			open();
			result = database.delete(DBAdapter.messagesTable, "id=" + messageID, null);
			close();
		} catch (Exception e) {
			MyLog.logException(this, e);
		}
		return result;
	}

	/**
	 * Get the conversion list which contains the latest message of previous to
	 * each sessionKey.
	 * 
	 * @return
	 */
	public List<UserMessage> getConversations() {
		// Returns null rather than an empty list when the current user has no username.
		if (App.getCurrentUser().getUsername() == null)
			return null;

		List<UserMessage> result = new ArrayList<UserMessage>();

		try {
			// The subquery keeps the highest _id per sessionKey, the most recently inserted
			// message of each session. For example, if session "a" has rows with _id 3 and 7, only
			// row 7 is kept. A left join attaches any userinfo row whose username equals the
			// sessionKey, and the result is ordered newest time first. Only the first format
			// argument fills a %s; the other two are ignored.
			String sql = String
					.format("SELECT %s FROM messages a left join userinfo b on a.sessionKey=b.username WHERE a._id IN ( SELECT MAX(`_id`) FROM messages GROUP BY sessionKey) ORDER BY `time` DESC",
							"a.id,a.username,toUsername,content,isRead,time,nickname,sex,sign,update_date", "sessionKey",
							App.getCurrentUser().getUsername());
			Cursor c = database.rawQuery(sql, null);
			while (c.moveToNext()) {
				UserMessage userMessage = new UserMessage();
				userMessage.setId(c.getInt(0));
				userMessage.setUsername(c.getString(1));
				userMessage.setToUsername(c.getString(2));
				userMessage.setContent(c.getString(3));
				userMessage.setIsRead(c.getInt(4));
				userMessage.setTime(c.getLong(5));

				// A null nickname means the left join found no userinfo row, so no UserInfo is
				// attached. The attached username comes from the message's username column.
				if (c.getString(6) != null) {
					UserInfo user = new UserInfo();
					user.setUsername(c.getString(1));
					user.setNickname(c.getString(6));
					user.setSex(c.getInt(7));
					user.setSign(c.getString(8));
					user.setUpdateDate(c.getLong(9));

					userMessage.setUserInfo(user);
				}

				result.add(userMessage);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Matches any message whose content contains the text. A % or _ in the input acts as a
	 * wildcard, and the order of results is unspecified.
	 */
	public List<UserMessage> searchMessages(String content) {
		List<UserMessage> messages = new ArrayList<UserMessage>();

		Cursor c = database.query(messagesTable, new String[] { "id", "username", "toUsername", "content", "isRead",
				"time", "jsonData" }, "content like ?", new String[] { "%" + content + "%" }, null, null, null);
		while (c.moveToNext()) {
			UserMessage message = new UserMessage();
			message.setId(c.getInt(0));
			message.setUsername(c.getString(1));
			message.setToUsername(c.getString(2));
			message.setContent(c.getString(3));
			message.setIsRead(c.getInt(4));
			message.setTime(c.getLong(5));
			message.setJsonData(c.getString(6));

			messages.add(message);
		}
		c.close();

		return messages;
	}

	public List<Contact> searchContacts(String nickname) {
		List<Contact> contacts = new ArrayList<Contact>();
		// The column order here differs from getContact: memoName is index 3 and groupName index
		// 4.
		Cursor c = database.query(contactTable, new String[] { "username", "friendName", "nickname", "memoName",
				"groupName" }, "nickname like ?", new String[] { "%" + nickname + "%" }, null, null, null);
		while (c.moveToNext()) {
			Contact contact = new Contact();

			contact.setUsername(c.getString(0));
			contact.setFriend(c.getString(1));
			contact.setNickname(c.getString(2));
			contact.setMemoName(c.getString(3));
			contact.setGroup(c.getString(4));

			contacts.add(contact);
		}
		c.close();

		return contacts;
	}

	/**
	 * Stamps updateDate with the current time in milliseconds, deletes any rows for that username,
	 * then inserts. The two steps are not in a transaction, so a failed insert (-1) leaves no row
	 * for the user.
	 */
	public long saveUserInfo(UserInfo userInfo) {
		userInfo.setUpdateDate((new Date()).getTime());
		database.delete(userInfoTable, "username=?", new String[] { String.valueOf(userInfo.getUsername()) });
		return database.insert(userInfoTable, null, userInfo.getContentValues());
	}

	/**
	 * Returns null when no row matches; with several matches the first one is used.
	 */
	public UserInfo getUserInfo(String username) {
		UserInfo result = null;

		Cursor c = database.query(userInfoTable, new String[] { "username", "nickname", "sex", "sign", "update_date",
				"mark" }, "username=?", new String[] { String.valueOf(username) }, null, null, null);
		if (c.moveToFirst()) {
			result = new UserInfo();
			result.setUsername(c.getString(0));
			result.setNickname(c.getString(1));
			result.setSex(c.getInt(2));
			result.setSign(c.getString(3));
			result.setUpdateDate(c.getLong(4));
			result.setMark(c.getString(5));
		}
		c.close();

		return result;
	}

	/**
	 * Returns 0 when the contact table is empty or the query throws.
	 */
	public long getLastContactAddDate() {
		try {
			Cursor c = database.query(contactTable, new String[] { "addDate" }, null, null, null, null,
					"addDate DESC LIMIT 1");
			if (c.moveToFirst()) {
				long addDate = c.getLong(0);
				c.close();
				return addDate;
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * Rows are keyed by the username and friendName pair. Returns the new row id, or -1 if an
	 * exception is caught.
	 */
	public long saveContact(Contact contact) {
		long result = -1;
		try {
			// remove the existing entry for this contact before inserting it again
			String sql = String.format("%s=? and %s=?", "username", "friendName");
			database.delete(contactTable, sql, new String[] { String.valueOf(contact.getUsername()),
					String.valueOf(contact.getFriend()) });

			result = database.insert(contactTable, null, contact.getContentValues());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Always returns -1, whatever each saveContact did.
	 */
	public long saveContacts(List<Contact> contacts) {
		for (Contact contact : contacts) {
			saveContact(contact);
		}

		return -1;
	}

	/**
	 * Looks the contact up by friendName, not by the username column. When several owners have
	 * that friend, the row with the first nickname in ascending order wins. addDate is read back
	 * as milliseconds.
	 */
	public Contact getContact(String username) {
		Contact contact = null;

		try {
			Cursor c = database.query(contactTable, new String[] { "username", "friendName", "nickname", "groupName",
					"memoName", "addDate" }, String.format("%s=?", "friendName"),
					new String[] { String.valueOf(username) }, null, null, "nickname ASC");
			if (c.moveToNext()) {
				contact = new Contact();

				contact.setUsername(c.getString(0));
				contact.setFriend(c.getString(1));
				contact.setNickname(c.getString(2));
				contact.setGroup(c.getString(3));
				contact.setMemoName(c.getString(4));
				contact.setAddDate(new Date(c.getLong(5)));
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contact;
	}

	/**
	 * Deletes every row with this friendName, for all owning usernames, and returns how many were
	 * removed.
	 */
	public int deleteContact(String username) {
		return database.delete(contactTable, String.format("%s=?", "friendName"),
				new String[] { String.valueOf(username) });
	}

	public List<Contact> getAllContacts() {
		List<Contact> contacts = new ArrayList<Contact>();
		try {
			Cursor c = database.query(contactTable, new String[] { "username", "friendName", "nickname", "groupName",
					"memoName", "addDate" }, null, null, null, null, "nickname ASC");
			while (c.moveToNext()) {
				Contact contact = new Contact();

				contact.setUsername(c.getString(0));
				contact.setFriend(c.getString(1));
				contact.setNickname(c.getString(2));
				contact.setGroup(c.getString(3));
				contact.setMemoName(c.getString(4));
				contact.setAddDate(new Date(c.getLong(5)));

				contacts.add(contact);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return contacts;
	}

	/**
	 * addDate is overwritten with the current time formatted by CommonUtils.formatDateTime, the
	 * same text that getUnreadNotifyCount compares against.
	 */
	public long saveNotify(Notify notify) {
		long result = -1;
		try {
			notify.setAddDate(CommonUtils.formatDateTime(new Date()));
			result = database.insert(notifyTable, null, notify.getContentValues());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Unlike saveNotify there is no try/catch here, and only the last insert result is returned.
	 */
	public long saveNotifies(List<Notify> notifies) {
		long result = -1;
		for (Notify notify : notifies) {
			notify.setAddDate(CommonUtils.formatDateTime(new Date()));
			result = database.insert(notifyTable, null, notify.getContentValues());
		}

		return result;
	}

	public Notify getLatestNotify() {
		Notify notify = null;

		// "Latest" means the greatest beginDate compared as text, not the newest addDate.
		Cursor c = database.query(notifyTable, new String[] { "addDate", "beginDate", "content", "endDate", "id",
				"jsonData", "state", "title", "toUser", "type" }, null, null, null, null, "beginDate DESC LIMIT 1");
		if (c.moveToFirst()) {
			notify = new Notify();
			notify.setAddDate(c.getString(0));
			notify.setBeginDate(c.getString(1));
			notify.setContent(c.getString(2));
			notify.setEndDate(c.getString(3));
			notify.setId(c.getInt(4));
			notify.setJsonData(c.getString(5));
			notify.setState(c.getInt(6));
			notify.setTitle(c.getString(7));
			notify.setToUser(c.getString(8));
			notify.setType(c.getInt(9));
		}
		c.close();

		return notify;
	}

	/**
	 * Counts notifies whose addDate text sorts after the saved read timeline. When no timeline is
	 * stored, the current time is used instead, so only rows stamped later than now are counted,
	 * which is usually 0. Returns 0 on any error.
	 */
	public int getUnreadNotifyCount() {
		int result = 0;

		try {
			PrefsWrapper prefs = new PrefsWrapper(context);
			String notifyReadTimeline = prefs.getString("notify_read_timeline", false);
			prefs.close();

			if (notifyReadTimeline == null || notifyReadTimeline.length() == 0)
				notifyReadTimeline = CommonUtils.formatDateTime(new Date());

			String sql = String.format("SELECT COUNT(*) FROM %s WHERE %s>'%s'", notifyTable, "addDate",
					notifyReadTimeline);
			Cursor cu = database.rawQuery(sql, null);
			if (cu != null && cu.moveToFirst()) {
				result = cu.getInt(0);
			}
			if (cu != null)
				cu.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public List<Notify> getAllNotifies() {
		List<Notify> notifies = new ArrayList<Notify>();

		// Ordered by beginDate ascending as text.
		Cursor c = database.query(notifyTable, new String[] { "addDate", "beginDate", "content", "endDate", "id",
				"jsonData", "state", "title", "toUser", "type" }, null, null, null, null, "beginDate");
		while (c.moveToNext()) {
			Notify notify = new Notify();
			notify.setAddDate(c.getString(0));
			notify.setBeginDate(c.getString(1));
			notify.setContent(c.getString(2));
			notify.setEndDate(c.getString(3));
			notify.setId(c.getInt(4));
			notify.setJsonData(c.getString(5));
			notify.setState(c.getInt(6));
			notify.setTitle(c.getString(7));
			notify.setToUser(c.getString(8));
			notify.setType(c.getInt(9));

			notifies.add(notify);
		}
		c.close();

		return notifies;
	}

	/**
	 * Pass-throughs to SQLiteDatabase: call beginTransaction, then setTransactionSuccessful, then
	 * endTransaction. endTransaction without the success call rolls the work back.
	 */
	public void beginTransaction() {
		database.beginTransaction();
	}

	public void endTransaction() {
		database.endTransaction();
	}

	public void setTransactionSuccessful() {
		database.setTransactionSuccessful();
	}
}
