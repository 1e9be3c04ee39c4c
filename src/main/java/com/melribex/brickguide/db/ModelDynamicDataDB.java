/*
 * Stores per-model dynamic figures, namely like count, rating, rating count and timestamp, in the
 * ModelDynamicData table keyed by ModelId. queryAll maps rows to DynamicData, query takes its
 * first row, and update checks for an existing row through query and inserts one when there is
 * none. getMaxTimestamp reports the newest stored timestamp.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.DynamicData;

import java.util.ArrayList;
import java.util.List;

public class ModelDynamicDataDB extends BaseDB {

	private static ModelDynamicDataDB _instance;

	public static ModelDynamicDataDB getInstance() {
		if (null == _instance) {
			_instance = new ModelDynamicDataDB();
		}
		return _instance;
	}

	private ModelDynamicDataDB() {
	}

	/**
	 * Limit value meaning no cap; queryAll also treats any negative limit as this.
	 */
	public static final int NO_LIMIT = 0;
	private static final String TABLE_NAME = "ModelDynamicData";

	/**
	 * The limit is applied while reading, not in SQL: rows are mapped until the list reaches
	 * limit, so limit 2 over 5 matching rows returns the first 2 in orderBy order, and 0 or a
	 * negative limit returns all.
	 */
	public static List<DynamicData> queryAll(Context ctx, String selection,
			String[] selectionArgs, String orderBy, int limit) {
		List<DynamicData> ret = new ArrayList<DynamicData>();
		if (null == ctx) {
			return ret;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null,
				null, orderBy);

		if (null != c) {
			try {
				if (limit < 0) {
					limit = NO_LIMIT;
				}
				final int MODEL_ID = c.getColumnIndex("ModelId");
				final int LIKE = c.getColumnIndex("likeCount");
				final int RATING = c.getColumnIndex("Rating");
				final int RATETIMES = c.getColumnIndex("RateTimes");
				final int TIMESTAMP = c.getColumnIndex("TimeStamp");
				DynamicData mi;
				while (c.moveToNext()) {
					mi = new DynamicData();
					mi.setId(c.getInt(MODEL_ID));
					mi.setLike(c.getInt(LIKE));
					mi.setRating(c.getDouble(RATING));
					mi.setRateTimes(c.getInt(RATETIMES));
					mi.setTimestamp(c.getLong(TIMESTAMP));

					ret.add(mi);
					if (limit != NO_LIMIT) {
						if (ret.size() >= limit) {
							break;
						}
					}
				}
			} finally {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Writes one row with all five columns and returns its row id, or -1 for a null context or a
	 * failed insert.
	 */
	public static long insert(Context ctx, DynamicData dd) {
		if (null == ctx) {
			return -1;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("ModelId", dd.getId());
		cv.put("likeCount", dd.getLike());
		cv.put("Rating", dd.getRating());
		cv.put("RateTimes", dd.getRateTimes());
		cv.put("TimeStamp", dd.getTimestamp());

		return db.insert(TABLE_NAME, null, cv);
	}

	/**
	 * Returns 1 or 0 when the row had to be inserted, otherwise the number of rows updated;
	 * ModelId itself is never rewritten.
	 */
	public static long update(Context ctx, DynamicData dd) {
		if (null == ctx) {
			return 0;
		}
		if (query(ctx, "ModelId = ?",
				new String[] { Integer.toString(dd.getId()) }) == null) {
			if (insert(ctx, dd) != -1) {
				return 1;
			} else {
				return 0;
			}
		}

		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		String[] selectionArgs = new String[] { Integer.toString(dd.getId()) };
		ContentValues cv = new ContentValues();
		cv.put("likeCount", dd.getLike());
		cv.put("Rating", dd.getRating());
		cv.put("RateTimes", dd.getRateTimes());
		cv.put("TimeStamp", dd.getTimestamp());
		return db.update(TABLE_NAME, cv, "ModelId = ?", selectionArgs);
	}

	public static DynamicData query(Context ctx, String selection,
			String[] selectionArgs) {
		List<DynamicData> infos = queryAll(ctx, selection, selectionArgs, null,
				1);
		if (infos.size() > 0) {
			return infos.get(0);
		} else {
			return null;
		}
	}

	public static DynamicData query(Context ctx, int id) {
		return query(ctx, "ModelId = ?", new String[] { Integer.toString(id) });
	}

	/**
	 * A null cursor gives Long.MAX_VALUE and a cursor with no row gives 0.
	 */
	public static long getMaxTimestamp(Context ctx) {
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(Timestamp) FROM ModelDynamicData",
				null);
		if (null == c) {
			return Long.MAX_VALUE;
		}
		try {
			if (c.moveToNext()) {
				return c.getLong(0);
			} else {
				return 0;
			}
		} finally {
			c.close();
		}
	}
	
}
