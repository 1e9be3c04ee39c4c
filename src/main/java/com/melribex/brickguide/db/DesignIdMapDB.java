/*
 * Reads and writes "DesignIdMap" rows, which link a DesignId to a MapId and are identified by that
 * pair. update is an upsert keyed by both columns. getPossibleDesignIDs expands one id into every
 * MapId that shares its DesignId, and BrickDB.queryBrick uses that list for its search.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.DesignIdMap;

import java.util.ArrayList;
import java.util.List;

public class DesignIdMapDB extends BaseDB {
	
	private static DesignIdMapDB _instance = null;
	
	public static DesignIdMapDB getInstance() {
		if (_instance == null) {
			_instance = new DesignIdMapDB();
		}
		return _instance;
	}

	private DesignIdMapDB() {
		
	}

	/**
	 * 取得DesignIdMap数据
	 * @param context
	 * @return
	 */
	public static List<DesignIdMap> queryAll(Context context, String selection, String[] selectionArgs) {
		List<DesignIdMap> designIdMap = new ArrayList<DesignIdMap>();
		
		if (context == null) {
			return designIdMap;
		}
		
		// DB
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		// There is no ORDER BY, so the "first" row chosen by query and getPossibleDesignIDs
		// follows the database's own order.
		Cursor cursor = db.query("DesignIdMap", null, selection, selectionArgs, null, null, null);
		
		if (cursor == null) {
			return designIdMap;
		}
		
		try {
			int idx_designid = cursor.getColumnIndex("DesignId");
			int idx_mapid = cursor.getColumnIndex("MapId");
			int idx_timestamp = cursor.getColumnIndex("TimeStamp");
	
			while (cursor.moveToNext()) {
				DesignIdMap data = new DesignIdMap();
				data.setDesignId(cursor.getInt(idx_designid));
				data.setMapId(cursor.getInt(idx_mapid));
				data.setTimestamp(cursor.getLong(idx_timestamp));
				designIdMap.add(data);
			}
		} finally {
			cursor.close();
		}
		
		return designIdMap;
	}

	/**
	 * 插入DesignIdMap数据
	 * @param context
	 * @param data
	 * @return
	 */
	public static long insert(Context context, DesignIdMap data) {
		if (context == null) {
			return -1;
		}
		
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("DesignId", data.getDesignId());
		values.put("MapId", data.getMapId());
		values.put("TimeStamp", data.getTimestamp());
		
		return db.insert("DesignIdMap", null, values);
	}
	
	public static long update(Context context, DesignIdMap data) {
		if (context == null) {
			return 0;
		}

		String[] selectionArgs = new String[] { Integer.toString(data.getDesignId()), 
				Integer.toString(data.getMapId()) };
		
		// The pair is the key. With no row, the data is inserted, returning 1 on success or 0 on
		// failure.
		DesignIdMap curData = query(context, "DesignId = ? AND MapId = ?", selectionArgs);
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

		// Only TimeStamp is written, because both key columns already equal the values in the
		// WHERE clause.
		values.put("TimeStamp", data.getTimestamp());
		return db.update("DesignIdMap", values, "DesignId = ? AND MapId = ?", selectionArgs);
	}
	
	public static DesignIdMap query(Context context, String selection, String[] selectionArgs) {
		List<DesignIdMap> datas = queryAll(context, selection, selectionArgs);
		
		if (datas.size() > 0) {
			return datas.get(0);

		} else {
			return null;
		}
	}
	
	public static long getMaxTimestamp(Context context) {
		if (context == null) {
			return 0;
		}

		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(Timestamp) FROM DesignIdMap", null);
		
		if (c == null) {
			// A null cursor returns Long.MAX_VALUE, while a null context returns 0.
			return Long.MAX_VALUE;
		}
		
		try {
			if (!c.moveToNext()) {
				return 0;
			}
			return c.getLong(0);
		} finally {
			c.close();
		}
	}
	
	/**
	 * 取得可能的DesignID列表
	 * @param context
	 * @param mapID
	 * @return
	 */
	public static List<Integer> getPossibleDesignIDs(Context context, int mapID) {
		List<Integer> results = new ArrayList<Integer>();
		
		// The input id is put in first, so a lookup that finds nothing still yields a one-element
		// list.
		results.add(mapID);
		
		// 取得designID的值
		List<DesignIdMap> listDesignIDs = DesignIdMapDB.queryAll(context, "MapId = ?", 
				new String[] {Integer.toString(mapID)});
		if (listDesignIDs.isEmpty()) {
			return results;
		}
		// If several rows carry this MapId, only the DesignId of the first is used.
		int designID = listDesignIDs.get(0).getDesignId();
		
		// 取得所有designID对应的mapID列表
		List<DesignIdMap> listMapIDs = DesignIdMapDB.queryAll(context, "DesignId = ?", 
				new String[] {Integer.toString(designID)});
		if (listMapIDs.isEmpty()) {
			return results;
		}
		
		// Suppose rows (50, 3001) and (50, 3002) exist. Then mapID 3001 gives DesignId 50, and the
		// result becomes [3001, 3002]. The seed can be cleared because the row found above also
		// matches DesignId 50, so mapID comes back from this loop unless the table changed between
		// the two queries.
		results.clear();
		for (DesignIdMap item : listMapIDs) {
			results.add(item.getMapId());
		}
		return results;
	}

}
