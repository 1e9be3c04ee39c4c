/*
 * Manages the SimilarColors table, where each row pairs a base ColorId with a similar SimColorId
 * and a TimeStamp. queryAll maps rows to SimilarColor objects and is reused by query, update and
 * getSimColors. update is an upsert on the ColorId and SimColorId pair. getSimColors walks from a
 * color to its base color, then to every color listed as similar to that base.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.SimilarColor;

import java.util.ArrayList;
import java.util.List;

public class SimilarColorDB extends BaseDB {

	private static SimilarColorDB _instance;

	public static SimilarColorDB getInstance() {
		if (_instance == null) {
			_instance = new SimilarColorDB();
		}
		return _instance;
	}

	private SimilarColorDB() {
		super();
	}

	public static List<SimilarColor> queryAll(Context context, String whereClause, String[] whereArgs) {
		List<SimilarColor> partList = new ArrayList<SimilarColor>();
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			Cursor cursor = db.query("SimilarColors", null, whereClause, whereArgs, null, null, null);

			if (cursor != null) {
				try {
					int ColorIdIndex = cursor.getColumnIndex("ColorId");
					int SimColorIdIndex = cursor.getColumnIndex("SimColorId");
					int timestampIndex = cursor.getColumnIndex("TimeStamp");

					while (cursor.moveToNext()) {

						SimilarColor section = new SimilarColor();

						section.setColor(cursor.getInt(ColorIdIndex));
						section.setSimColor(cursor.getInt(SimColorIdIndex));
						section.setTimestamp(cursor.getLong(timestampIndex));

						partList.add(section);
					}
				} finally {
					cursor.close();
				}
			}
		}
		return partList;
	}

	public static long insert(Context context, SimilarColor color) {
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("ColorId", color.getColor());
			values.put("SimColorId", color.getSimColor());
			values.put("TimeStamp", color.getTimestamp());

			return db.insert("SimilarColors", null, values);
		} else {
			return -1;
		}
	}

	/**
	 * The pair of ids is the row key. A missing pair is inserted and reported as 1 on success or 0
	 * on failure. An existing pair only has its TimeStamp rewritten, and the affected row count is
	 * returned.
	 */
	public static long update(Context context, SimilarColor color) {

		if (context != null) {

			String[] whereArgs = { Integer.toString(color.getColor()), Integer.toString(color.getSimColor()) };

			if (query(context, "ColorId = ? AND SimColorId = ?", whereArgs) == null) {
				long rows = insert(context, color);

				return rows == -1 ? 0 : 1;
			}
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			ContentValues values = new ContentValues();

			values.put("TimeStamp", color.getTimestamp());

			return db.update("SimilarColors", values, "ColorId = ? AND SimColorId = ?", whereArgs);
		}
		return 0;
	}

	public static SimilarColor query(Context context, String whereClause, String[] whereArgs) {
		List<SimilarColor> list = queryAll(context, whereClause, whereArgs);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}
	
	/**
	 * Reports the newest TimeStamp in the table, or 0 when there is no context.
	 */
	public static long getMaxTimestamp(Context context) {
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			String sql = "SELECT MAX(Timestamp) FROM SimilarColors";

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
		} else {
			return 0;
		}
	}
	
	/**
	 * The result always starts with the given color itself, so a color with no matching rows
	 * yields a one-element list.
	 */
	public static List<Integer> getSimColors(Context context, int color) {
		
		List<Integer> simColors = new ArrayList<Integer>();
		
		simColors.add(color);
		
		// Only the first row whose SimColorId equals the input color is used, and its ColorId
		// becomes the base color.
		List<SimilarColor> list = queryAll(context, "SimColorId = ?", new String[] {Integer.toString(color)});
		
		if (!list.isEmpty()) {
			SimilarColor sc = list.get(0);
			
			int baseColor = sc.getColor();
			
			simColors.add(baseColor);
			
			// Example: for input 5 with rows (2,5) and (2,7), the base is 2 and this query returns
			// both rows, so the final list is [5, 2, 7].
			List<SimilarColor> list2 = queryAll(context, "ColorId = ?", new String[] {Integer.toString(baseColor)});
			
			if (!list2.isEmpty()) {
				
				for (SimilarColor sc2 : list2) {
					int c1 = sc2.getSimColor();
					
					// c1 is boxed to an Integer, so indexOf searches by value. The check keeps out
					// colors already present, such as the input 5 coming back from row (2,5).
					if (simColors.indexOf(c1) < 0) {
						simColors.add(c1);
					}
				}
			}
		}
		
		return simColors;
	}
}
