/*
 * Keeps search history entries in the SearchHistory table, each with a numeric search type, the
 * search text and a TimeStamp. Reads go through queryAll, which caps the result in Java by
 * stopping the loop rather than by using SQL LIMIT. An entry is refreshed by rewriting its
 * TimeStamp to the current time. Entries can be deleted singly by ID or all together for one type.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.SearchHistory;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDB extends BaseDB {
	private static final String TABLE_NAME = "SearchHistory";

	/**
	 * Passing this as maxLimit to queryAll returns every matching row.
	 */
	public static final int NO_LIMIT = 0;

	private static SearchHistoryDB _instance;

	public static SearchHistoryDB getInstance() {
		if (_instance == null) {
			_instance = new SearchHistoryDB();
		}
		return _instance;
	}

	private SearchHistoryDB() {
		super();
	}
	
	/**
	 * Returns the entries of one type, newest first, at most maxLimit of them.
	 */
	public static List<SearchHistory> queryRecent(Context context, int type, int maxLimit) {
		return queryAll(context, "SearchType = ? ", new String[] {Integer.toString(type)}, "TimeStamp DESC", maxLimit);
	}

	public static List<SearchHistory> queryAll(Context context, String whereClause, String[] whereArgs, String orderBy, int maxLimit) {
		List<SearchHistory> modelList = new ArrayList<SearchHistory>();
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			Cursor cursor = db.query(TABLE_NAME, null, whereClause, whereArgs, null, null, orderBy);

			if (cursor != null) {
				// A negative limit is treated like 0, which means no cap.
				if (maxLimit < 0) {
					maxLimit = 0;
				}
				try {
					int idIndex = cursor.getColumnIndex("ID");
					int typeIndex = cursor.getColumnIndex("SearchType");
					int textIndex = cursor.getColumnIndex("SearchText");
					int timestampIndex = cursor.getColumnIndex("TimeStamp");

					while (cursor.moveToNext()) {

						SearchHistory sh = new SearchHistory();

						sh.setId(cursor.getInt(idIndex));
						sh.setType(cursor.getInt(typeIndex));
						sh.setText(readString(cursor, textIndex));
						sh.setTimestamp(cursor.getLong(timestampIndex));

						modelList.add(sh);
						// The check runs after the add, so with maxLimit 3 the loop stops once the
						// third entry is in the list, and the remaining cursor rows are never
						// read.
						if (maxLimit != 0 && modelList.size() >= maxLimit) {
							break;
						}
					}
				} finally {
					cursor.close();
				}
			}
		}
		return modelList;
	}

	public static long insert(Context context, SearchHistory sh) {
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("SearchType", sh.getType());
			values.put("SearchText", sh.getText());
			values.put("TimeStamp", sh.getTimestamp());

			return db.insert(TABLE_NAME, null, values);
		} else {
			return -1;
		}
	}
	
	public static long update(Context context, SearchHistory sh) {
		
		// An ID of -1 marks an entry with no stored row, so nothing is updated and 0 is returned.
		if (sh.getId() == -1) {
			return 0;
		}
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			String[] whereArgs = { Integer.toString(sh.getId()) };
			ContentValues values = new ContentValues();

			// Stores the current time in whole seconds, which moves the entry to the front of the
			// TimeStamp DESC ordering used by queryRecent.
			values.put("TimeStamp", System.currentTimeMillis() / 1000);

			return db.update(TABLE_NAME, values, "ID = ? ", whereArgs);
	}

	public static SearchHistory query(Context context, String whereClause, String[] whereArgs) {
		List<SearchHistory> list = queryAll(context, whereClause, whereArgs, null, 1);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}


	/**
	 * Returns the number of rows removed, which is 0 when no row has that ID.
	 */
	public static int delete(Context context, SearchHistory history) {
		String[] whereArgs = { Integer.toString(history.getId()) };
		return getHelper(context).getWritableDatabase().delete(TABLE_NAME, "ID = ?", whereArgs);
	}

	public static int deleteByType(Context context, int type) {
		String[] whereArgs = { Integer.toString(type) };
		return getHelper(context).getWritableDatabase().delete(TABLE_NAME, "SearchType = ?", whereArgs);
	}
}
