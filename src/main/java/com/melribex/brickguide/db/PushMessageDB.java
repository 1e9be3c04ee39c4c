/*
 * Stores push messages in the PushMessage table and reads them back as PushMessage objects, with
 * queryAll doing the cursor-to-object mapping for every read. The read flag is stored as the
 * integer 1 or 0. Ordering and row limits are passed into the SQL query rather than applied in
 * Java. update is an upsert keyed on ID, and queryLatest and queryLast return the newest messages
 * by TimeStamp.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.PushMessage;

import java.util.ArrayList;
import java.util.List;

public class PushMessageDB extends BaseDB {
	private static final String TABLE_NAME = "PushMessage";

	public static final int NO_LIMIT = 0;

	private static PushMessageDB _instance;

	public static PushMessageDB getInstance() {
		if (_instance == null) {
			_instance = new PushMessageDB();
		}
		return _instance;
	}

	private PushMessageDB() {
		super();
	}

	/**
	 * limit goes straight into SQLite's LIMIT clause, so "0, 30" means skip none and take 30,
	 * while null means no limit.
	 */
	public static List<PushMessage> queryAll(Context context, String whereClause, String[] whereArgs, String orderBy, String limit) {
		List<PushMessage> modelList = new ArrayList<PushMessage>();
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			Cursor cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy, limit);

			if (cursor != null) {
				try {
					
					int idIndex = cursor.getColumnIndex("ID");
					int titleIndex = cursor.getColumnIndex("Title");
					int messageIndex = cursor.getColumnIndex("Message");
					int rawJsonIndex = cursor.getColumnIndex("RawJson");
					int readIndex = cursor.getColumnIndex("read");
					int timestampIndex = cursor.getColumnIndex("TimeStamp");

					while (cursor.moveToNext()) {

						PushMessage pm = new PushMessage();

						pm.setId(cursor.getInt(idIndex));
						pm.setTitle(readString(cursor, titleIndex));
						pm.setMessage(readString(cursor, messageIndex));
						pm.setRawJson(readString(cursor, rawJsonIndex));
						
						// Any stored value other than 1 reads as unread.
						pm.setRead(cursor.getInt(readIndex) == 1);
						
						pm.setTimestamp(cursor.getLong(timestampIndex));

						modelList.add(pm);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return modelList;
	}

	public static long insert(Context context, PushMessage pm) {
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("Title", pm.getTitle());
			values.put("Message", pm.getMessage());
			values.put("RawJson", pm.getRawJson());
			// The boolean is written as 1 or 0 to match the == 1 check in queryAll.
			values.put("read", pm.isRead() ? 1 : 0);
			values.put("TimeStamp", pm.getTimestamp());

			return db.insert(TABLE_NAME, null, values);
		} else {
			return -1;
		}
	}
	
	public static long update(Context context, PushMessage pm) {

		if (context != null) {
			String[] whereArgs = { Integer.toString(pm.getId()) };
			
			// The ID lookup asks for at most one row. When none exists the message is inserted,
			// returning 1 on success and 0 when insert reports -1.
			if (query(context, "ID = ?", whereArgs) == null) {
				long rows = insert(context, pm);

				return rows == -1 ? 0 : 1;
			}
			SQLiteDatabase db = getHelper(context).getWritableDatabase();
			
			ContentValues values = new ContentValues();
			
			// Unlike the key-only updates elsewhere, every non-key column is rewritten, so the
			// stored message is replaced apart from its ID.
			values.put("Title", pm.getTitle());
			values.put("Message", pm.getMessage());
			values.put("RawJson", pm.getRawJson());
			values.put("read", pm.isRead() ? 1 : 0);
			values.put("TimeStamp", pm.getTimestamp());

			return db.update(TABLE_NAME, values, "ID = ?", whereArgs);
		}
		return 0;
	}

	public static PushMessage query(Context context, String whereClause, String[] whereArgs) {
		// The limit "1" stops SQLite after the first match; null is returned when there is no
		// match.
		List<PushMessage> list = queryAll(context, whereClause, whereArgs, null, "1");
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Returns the largest TimeStamp, read from the single row of the aggregate query.
	 */
	public static long getMaxTimestamp(Context context) {
			
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			String sql = "SELECT MAX(Timestamp) FROM " + TABLE_NAME;

			Cursor cursor = db.rawQuery(sql, null);

			if (cursor != null) {
				try {
					if (cursor.moveToNext()) {
						return cursor.getLong(0);
					} else {
						return 0;
					}
				} finally {
					cursor.close();
				}
			} else {
				return Long.MAX_VALUE;
			}
		}

	public static List<PushMessage> queryLatest(Context context) {
		// Newest first, capped at 30 messages.
		return queryAll(context, null, null, "TimeStamp DESC", "0, 30");
	}
	
	public static PushMessage queryLast(Context context) {
		
		// Uses the same ordering as queryLatest with a cap of one, giving the most recent message,
		// or null when the table is empty.
		List<PushMessage> list = queryAll(context, null, null, "TimeStamp DESC", "0, 1");
		
		if (list.isEmpty()) {
			return null;
		} else {
			return list.get(0);
		}
	}
}
