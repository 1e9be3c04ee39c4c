/*
 * Keeps Subscription entities in the Favorite SQLite table with the same pattern as the other
 * raw-SQL stores. queryAll runs every read and readCursor maps each row; getContentValues builds
 * the column set for inserts and updates. update inserts when no row has the item's ItemType and
 * ItemId and overwrites the matching rows otherwise. Items are keyed by an integer type and an
 * integer ID, both bound as strings in where clauses, and each row carries four timestamps:
 * TimeStamp, submit_timestamp, UpdateTimestamp and ViewTimestamp.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.Subscription;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDB extends BaseDB {
	private static final String TABLE_NAME = "Favorite";
	
	public static final int NO_LIMIT = 0;
	
	/**
	 * Returns an empty list when context or the cursor is null. There is no catch here, so an
	 * error while reading rows reaches the caller after the finally block closes the cursor.
	 */
	public static List<Subscription> queryAll(Context context, String selection, String[] selectionArgs, String orderBy, String limit) {
		List<Subscription> result = new ArrayList<Subscription>();
		
		if (context == null)
			return result;
		
		SQLiteDatabase db = getHelper(context).getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, limit);

		if (cursor == null)
			return result;

		try {
			while (cursor.moveToNext()) {
				Subscription item = readCursor(cursor);
				result.add(item);
			}
		} finally {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns the row ID from SQLiteDatabase.insert, -1 when the insert fails or the context is
	 * null.
	 */
	public static long insert(Context context, Subscription item) {
		if (context == null)
			return -1;
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		long rows = db.insert(TABLE_NAME, null, getContentValues(item));
		return rows;
	}
	
	/**
	 * Upsert: looks the item up by ItemType and ItemId. When it is absent the item is inserted,
	 * returning 1 on success and 0 on failure; otherwise all matching rows are overwritten and the
	 * changed count is returned.
	 */
	public static long update(Context context, Subscription item) {
		if (context == null)
			return 0;
		String selection = "ItemType = ? AND ItemId =?";
		// Both keys are ints bound as strings, the same way queryByItem and the item-keyed delete
		// build this selection.
		String[] selectionArgs = { Integer.toString(item.itemType), Integer.toString(item.itemId)};
		if (query(context, selection, selectionArgs) == null)
			if (insert(context, item) != -1)
				return 1;
			else
				return 0;
		
		SQLiteDatabase db = getHelper(context).getWritableDatabase();

		long rows = db.update(TABLE_NAME, getContentValues(item), selection, selectionArgs);
		return rows;
	}
	
	/**
	 * ID is never written, so an update keeps the row's existing ID.
	 */
	private static ContentValues getContentValues(Subscription item) {
		ContentValues cv = new ContentValues();
		cv.put("ItemId", item.itemId);
		cv.put("ItemType", item.itemType);
		
		cv.put("TimeStamp", item.timestamp);

		cv.put("submit_timestamp", item.submitTimestamp);
		cv.put("UpdateTimestamp", item.updateTimestamp);
		cv.put("ViewTimestamp", item.viewTimestamp);
		
		return cv;
	}
	
	private static Subscription readCursor(Cursor cursor) {
		Subscription item = new Subscription();
		item.id = cursor.getInt(cursor.getColumnIndex("ID"));
		item.itemId = cursor.getInt(cursor.getColumnIndex("ItemId"));
		item.itemType = cursor.getInt(cursor.getColumnIndex("ItemType"));
		
		item.timestamp = cursor.getLong(cursor.getColumnIndex("TimeStamp"));
		
		item.submitTimestamp = cursor.getLong(cursor.getColumnIndex("submit_timestamp"));
		item.updateTimestamp = cursor.getLong(cursor.getColumnIndex("UpdateTimestamp"));
		item.viewTimestamp = cursor.getLong(cursor.getColumnIndex("ViewTimestamp"));
		
		return item;
	}
	
	public static Subscription query(Context context, String selection, String[] selectionArgs) {
		List<Subscription> result = queryAll(context, selection, selectionArgs, null, "1");
		return result.size() > 0 ? result.get(0) : null;
	}
	
	public static Subscription queryByItem(Context context, int itemType, int itemId) {
		String selection = "ItemType = ? AND ItemId =?";
		String[] selectionArgs = { Integer.toString(itemType), Integer.toString(itemId)};
		return query(context, selection, selectionArgs);
	}
	
	/**
	 * The aggregate yields one row even for an empty table, so the loop returns on its first pass;
	 * Long.MAX_VALUE is returned only for a null cursor.
	 */
	public static long getMaxTimestamp(Context context) {
		SQLiteDatabase db = getHelper(context).getReadableDatabase(); 

		Cursor cursor = db.rawQuery("SELECT MAX(Timestamp) FROM " + TABLE_NAME, null);

		if (cursor == null)
			return Long.MAX_VALUE;

		try {
			while (cursor.moveToNext()) {
				return cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		
		return 0;
	}
	
	/**
	 * Returns the 30 rows with the highest TimeStamp, newest first; "0, 30" is SQLite's offset,
	 * count limit.
	 */
	public static List<Subscription> queryLatest(Context context) {
		return queryAll(context, null, null, "TimeStamp DESC", "0, 30");
	}

	public static int delete(Context context, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		
		return db.delete(TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Removes by the row's own ID, the value readCursor puts in item.id.
	 */
	public static int delete(Context context, int id) {
		String selection = "ID = ?";
		String[] selectionArgs = { Integer.toString(id) };
		return delete(context, selection, selectionArgs);
	}
	
	/**
	 * Removes every row carrying this type and item ID and returns how many were deleted.
	 */
	public static int delete(Context context, int itemType, int itemId) {
		String selection = "ItemType = ? AND ItemId =?";
		String[] selectionArgs = { Integer.toString(itemType), Integer.toString(itemId)};
		return delete(context, selection, selectionArgs);
	}
	
	/**
	 * A null limit returns every match, and a null orderBy adds no ORDER BY clause.
	 */
	public static List<Subscription> queryByType(Context context, int itemType) {
		String selection = "ItemType = ?";
		String[] selectionArgs = { Integer.toString(itemType) };
		
		return queryAll(context, selection, selectionArgs, null, null);
	}
}
