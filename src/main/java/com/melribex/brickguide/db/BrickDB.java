/*
 * Reads and writes the "Parts" table with raw SQLite through the shared helper, turning each row
 * into a Brick. queryAll is the single reader that all lookups go through. One queryBrick overload
 * returns the first row for a PartId. The other tries each similar color, from SimilarColorDB,
 * against each possible design id, from DesignIdMapDB, until a row matches. update is an upsert
 * keyed by PartId, and getMaxTimestamp reports the newest TimeStamp in the table.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.Brick;

import java.util.ArrayList;
import java.util.List;

public class BrickDB extends BaseDB {
	
	private static final String TAG = "BrickDB";

	/**
	 * Created lazily on the first getInstance call. The data methods are all static, so the
	 * instance itself holds no state.
	 */
	private static BrickDB _instance = null;

	public static BrickDB getInstance() {
		if (_instance == null) {
			_instance = new BrickDB();
		}
		return _instance;
	}

	private BrickDB() {

	}

	/**
	 * There is no null-context check here, so context must be non-null, since getHelper calls
	 * getApplicationContext on it. A null selection returns every row.
	 */
	public static List<Brick> queryAll(Context context, String selection, String[] selectionArgs) {
		List<Brick> brickList = new ArrayList<Brick>();

		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		Cursor c = db.query("Parts", null, selection, selectionArgs, null, null, null);

		if (c == null) {
			return brickList;
		}

		try {
			// Column indexes are looked up once before the loop rather than per row.
			int idx_partid = c.getColumnIndex("PartId");
			int idx_designid = c.getColumnIndex("DesignId");
			int idx_colorid = c.getColumnIndex("ColorId");
			int idx_name = c.getColumnIndex("Name");
			int idx_category = c.getColumnIndex("Category");
			int idx_timestamp = c.getColumnIndex("TimeStamp");

			while (c.moveToNext()) {
				Brick brick = new Brick();

				brick.setPartId(c.getInt(idx_partid));
				brick.setDesignId(c.getInt(idx_designid));
				brick.setColor(c.getInt(idx_colorid));
				// A NULL Name or Category becomes "" through readString.
				brick.setName(readString(c, idx_name));
				brick.setCategory(readString(c, idx_category));
				brick.setTimestamp(c.getLong(idx_timestamp));
				
				brickList.add(brick);
			}

		} finally {
			// The finally block closes the cursor even when a getter throws partway through the
			// rows.
			c.close();
		}

		return brickList;
	}

	/**
	 * 按partID查配件
	 * 
	 * @param context
	 * @param partId
	 * @return
	 */
	public static Brick queryBrick(Context context, int partId) {
		String[] selectionArgs = new String[] { Integer.toString(partId) };
		List<Brick> brickList = queryAll(context, "PartId = ?", selectionArgs);

		if (!brickList.isEmpty()) {
			// If several rows share the PartId, only the first in database order is returned.
			return brickList.get(0);
		} else {
			return null;
		}
	}

	/**
	 * 查配件数据<BR>
	 * 1. 取得配件可能的designID列表<BR>
	 * 2. 取得相似颜色列表<BR>
	 * 3. 按designID和颜色查找，返回第一个匹配的配件<BR>
	 * 
	 * @param context
	 * @param partId
	 * @param color
	 * @return
	 */
	public static Brick queryBrick(Context context, int partId, int color) {
		// 取得designID的所有可能值（包含该配件自己）
		List<Integer> possibleDesignIDs = DesignIdMapDB.getPossibleDesignIDs(context, partId);

		// 取得相似颜色值
		List<Integer> simColors = SimilarColorDB.getSimColors(context, color);

		// 根据designID和colorID获取配件
		for (int simColor : simColors) {
			// Colors form the outer loop, so every design id is tried with one color before the
			// next color is tried. For colors [5, 7] and design ids [100, 200], the order is
			// (100,5), (200,5), (100,7), (200,7).
			for (int designID : possibleDesignIDs) {
				String[] selectionArgs = new String[] { Integer.toString(designID), Integer.toString(simColor) };
				final List<Brick> listSamePaint = queryAll(context, "DesignId = ? AND ColorId = ?", selectionArgs);
				if (!listSamePaint.isEmpty()) {
					return listSamePaint.get(0);
				}
			}
		}
		// Returns null when no pair matches, which includes the case where either list is empty.
		return null;
	}

	/**
	 * 在部件库中查找与partID相同的配件
	 * 
	 * @param context
	 * @param partId
	 * @return
	 */
	public static List<Integer> getSamePartIDs(Context context, int partId) {
		return PartIdMapDB.queryAllPartIDs(context, partId);
	}

	public static long getMaxTimestamp(Context context) {
		if (context == null) {
			return 0;
		}

		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(Timestamp) FROM Parts", null);

		if (c == null) {
			// A null cursor returns Long.MAX_VALUE, while a null context returns 0, so the two
			// cases give opposite extremes.
			return Long.MAX_VALUE;
		}

		try {
			// An aggregate MAX query yields one row even on an empty table, so this branch is
			// reached only when the cursor has no row at all.
			if (!c.moveToNext()) {
				return 0;
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	public static long insert(Context context, Brick brick) {
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("PartId", brick.getPartId());
		values.put("DesignId", brick.getDesignId());
		values.put("ColorId", brick.getColor());
		values.put("Name", brick.getName());
		values.put("Category", brick.getCategory());
		values.put("TimeStamp", brick.getTimestamp());

		// SQLiteDatabase.insert returns the new row id, or -1 on failure.
		return db.insert("Parts", null, values);
	}

	public static long update(Context context, Brick data) {
		if (context == null) {
			return 0;
		}

		String[] selectionArgs = new String[] { Integer.toString(data.getPartId()) };

		// The existence check decides the path: with no row, the call inserts and returns 1 on
		// success or 0 on failure. Otherwise it returns the count of rows updated.
		Brick curData = queryBrick(context, data.getPartId());
		if (curData == null) {
			// 新规
			if (insert(context, data) != -1) {
				return 1;
			} else {
				return 0;
			}
		}

		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		// PartId is left out of the values because it is the key in the WHERE clause and stays
		// unchanged.
		values.put("DesignId", data.getDesignId());
		values.put("ColorId", data.getColor());
		values.put("Name", data.getName());
		values.put("Category", data.getCategory());
		values.put("TimeStamp", data.getTimestamp());

		return db.update("Parts", values, "PartId = ?", selectionArgs);
	}

}
