/*
 * Reads and writes rows of the DynamicData SQLite table through the helper from BaseDB, mapping
 * each row to a DynamicData object that holds a like count, a rating, a rating count and a
 * timestamp. queryAll is the single read path: query, queryByItem and queryLatest only narrow it
 * by selection, order and limit. readCursor turns a row into an object, and getContentValues does
 * the reverse for writes. update acts as an upsert keyed on ItemType and ItemId, calling query
 * first and then either insert or a SQL update.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.DynamicData;

import java.util.ArrayList;
import java.util.List;

public class DynamicDataDB extends BaseDB {
	private static final String TAG = "DynamicDataDB";
	private static final String TABLE_NAME = "DynamicData";
	
	public static final int NO_LIMIT = 0;
	
	/**
	 * Returns an empty list, never null, when context or the cursor is null. selection, orderBy
	 * and limit go straight into SQLiteDatabase.query, so limit is a SQL LIMIT clause such as "1"
	 * or "0, 30", and null means no limit.
	 */
	public static List<DynamicData> queryAll(Context context, String selection, String[] selectionArgs, String orderBy, String limit) {
		List<DynamicData> result = new ArrayList<DynamicData>();
		
		if (context == null)
			return result;
		
		SQLiteDatabase db = getHelper(context).getReadableDatabase();

		Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy, limit);

		if (cursor == null)
			return result;

		// An exception while reading rows ends the loop, and the list keeps the rows read so far;
		// the cursor is closed either way.
		try {
			while (cursor.moveToNext()) {
				DynamicData item = readCursor(cursor);
				result.add(item);
			}
		} catch (Exception e) {
		} finally {
			cursor.close();
		}
		
		return result;
	}
	
	/**
	 * Returns the new row ID from SQLiteDatabase.insert, which is -1 when the insert fails; a null
	 * context also gives -1, and update relies on that value.
	 */
	public static long insert(Context context, DynamicData item) {
		if (context == null)
			return -1;
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		long rows = db.insert(TABLE_NAME, null, getContentValues(item));
		return rows;
	}
	
	/**
	 * Upsert keyed on the ItemType and ItemId pair. With no matching row the item is inserted,
	 * returning 1 on success or 0 on failure; otherwise every matching row is overwritten and the
	 * changed-row count is returned.
	 */
	public static long update(Context context, DynamicData item) {
		if (context == null)
			return 0;
		String selection = "ItemType = ? AND ItemId =?";
		String[] selectionArgs = { item.getItemType(), Integer.toString(item.getItemId())};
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
	 * ID is not written, so neither insert nor update sets that column from the item.
	 */
	private static ContentValues getContentValues(DynamicData item) {
		ContentValues cv = new ContentValues();
		cv.put("ItemId", item.itemId);
		cv.put("ItemType", item.itemType);
		
		cv.put("likeCount", item.like);
		
		cv.put("Rating", item.rating);
		cv.put("RateTimes", item.rateTimes);
		
		cv.put("TimeStamp", item.timestamp);
		
		return cv;
	}
	
	/**
	 * Reads columns by name, so the row must come from a query with all columns, as queryAll's
	 * null projection gives.
	 */
	private static DynamicData readCursor(Cursor cursor) {
		DynamicData item = new DynamicData();
		item.id = cursor.getInt(cursor.getColumnIndex("ID"));
		item.itemId = cursor.getInt(cursor.getColumnIndex("ItemId"));
		item.itemType = cursor.getString(cursor.getColumnIndex("ItemType"));
		
		item.like = cursor.getInt(cursor.getColumnIndex("likeCount"));
		
		item.rating = cursor.getDouble(cursor.getColumnIndex("Rating"));
		item.rateTimes = cursor.getInt(cursor.getColumnIndex("RateTimes"));
		
		item.timestamp = cursor.getLong(cursor.getColumnIndex("TimeStamp"));
		
		return item;
	}
	
	/**
	 * Passes limit "1" so at most one row is read; returns null when nothing matches.
	 */
	public static DynamicData query(Context context, String selection, String[] selectionArgs) {
		List<DynamicData> result = queryAll(context, selection, selectionArgs, null, "1");
		return result.size() > 0 ? result.get(0) : null;
	}
	
	public static DynamicData queryByItem(Context context, String itemType, int itemId) {
		String selection = "ItemType = ? AND ItemId =?";
		String[] selectionArgs = { itemType, Integer.toString(itemId)};
		return query(context, selection, selectionArgs);
	}
	
	/**
	 * MAX over the table yields a single row, so the loop returns on its first pass;
	 * Long.MAX_VALUE comes back only for a null cursor.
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
	 * "0, 30" is SQLite's offset, count form: skip none, take the 30 rows with the highest
	 * TimeStamp.
	 */
	public static List<DynamicData> queryLatest(Context context) {
		return queryAll(context, null, null, "TimeStamp DESC", "0, 30");
	}

	public static int delete(Context context, String selection, String[] selectionArgs) {
		SQLiteDatabase db = getHelper(context).getWritableDatabase();
		
		return db.delete(TABLE_NAME, selection, selectionArgs);
	}

	/**
	 * Deletes by the table's own ID column, the value readCursor stores in item.id, not by ItemId.
	 */
	public static int delete(Context context, int ID) {
		String selection = "ID = ?";
		String[] selectionArgs = { Integer.toString(ID) };
		return delete(context, selection, selectionArgs);
	}

}
