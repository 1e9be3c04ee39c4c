/*
 * Keeps the PartIdMap table, whose rows link a PartId to a MapId with a timestamp, so several map
 * ids can share one part id. Rows are read with queryAll and query and written by insert, or by
 * update, which only refreshes the timestamp of an existing PartId and MapId pair and inserts
 * otherwise. queryAllPartIDs follows these links to collect every map id grouped with a given one.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.PartIdMap;

import java.util.ArrayList;
import java.util.List;

public class PartIdMapDB extends BaseDB {

	private static PartIdMapDB _instance;

	public static PartIdMapDB getInstance() {
		if (null == _instance) {
			_instance = new PartIdMapDB();
		}
		return _instance;
	}

	private PartIdMapDB() {
	}

	/**
	 * Returns matching rows in no set order, or an empty list for a null context.
	 */
	public static List<PartIdMap> queryAll(Context ctx, String selection,
			String[] selectionArgs) {
		List<PartIdMap> ret = new ArrayList<PartIdMap>();
		if (null == ctx) {
			return ret;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("PartIdMap", null, selection, selectionArgs, null,
				null, null);

		if (null != c) {
			try {
				final int PART_ID = c.getColumnIndex("PartId");
				final int MAP_ID = c.getColumnIndex("MapId");
				final int TIMESTAMP = c.getColumnIndex("TimeStamp");
				PartIdMap mi;
				while (c.moveToNext()) {
					mi = new PartIdMap();
					mi.setPartId(c.getInt(PART_ID));
					mi.setMapId(c.getInt(MAP_ID));
					mi.setTimestamp(c.getLong(TIMESTAMP));
					ret.add(mi);
				}
			} finally {
				c.close();
			}
		}
		return ret;
	}

	public static long insert(Context ctx, PartIdMap pim) {
		if (null == ctx) {
			return -1;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("PartId", pim.getPartId());
		cv.put("MapId", pim.getMapId());
		cv.put("TimeStamp", pim.getTimestamp());

		return db.insert("PartIdMap", null, cv);
	}

	/**
	 * A PartId and MapId pair identifies a row; when it exists only TimeStamp is rewritten and the
	 * update count returned, otherwise the row is inserted, giving 1 or 0.
	 */
	public static long update(Context ctx, PartIdMap pim) {
		if (null == ctx) {
			return 0;
		}
		String[] selectionArgs = new String[] {
				Integer.toString(pim.getPartId()),
				Integer.toString(pim.getMapId()) };
		if (query(ctx, "PartId = ? AND MapId = ?", selectionArgs) == null) {
			if (insert(ctx, pim) != -1) {
				return 1;
			} else {
				return 0;
			}
		}

		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("TimeStamp", pim.getTimestamp());
		return db.update("PartIdMap", cv, "PartId = ? AND MapId = ?",
				selectionArgs);
	}

	/**
	 * Reads every matching row and returns just the first, so it costs a full queryAll.
	 */
	public static PartIdMap query(Context ctx, String selection,
			String[] selectionArgs) {
		List<PartIdMap> infos = queryAll(ctx, selection, selectionArgs);
		if (infos.size() > 0) {
			return infos.get(0);
		} else {
			return null;
		}
	}

	/**
	 * A null context gives 0, a null cursor Long.MAX_VALUE, and a cursor with no row 0.
	 */
	public static long getMaxTimestamp(Context ctx) {
		if (null == ctx) {
			return 0;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(Timestamp) FROM PartIdMap", null);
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

	/**
	 * Starts with mid itself, so an id with no mapping returns just [mid]. Otherwise the first row
	 * whose MapId is mid gives the shared PartId, and the list becomes every MapId under that
	 * PartId; e.g. rows (1,5), (1,7), (1,9) and mid 7 give PartId 1 and then [5, 7, 9] in query
	 * order. The list always holds mid, since the row found first is among them.
	 */
	public static List<Integer> queryAllPartIDs(Context ctx, int mid) {
		List<Integer> ret = new ArrayList<Integer>();
		ret.add(mid);

		List<PartIdMap> result = PartIdMapDB.queryAll(ctx, "MapId = ?",
				new String[] { Integer.toString(mid) });
		if (!result.isEmpty()) {
			result = PartIdMapDB.queryAll(ctx,
					"PartId = ?",
					new String[] { Integer.toString(result.get(0).getPartId()) });

			if (!result.isEmpty()) {
				// Cleared so mid is not listed twice; it comes back from the second query.
				ret.clear();
				for (PartIdMap pim : result) {
					ret.add(pim.getMapId());
				}
			}
		}
		return ret;
	}

}
