/*
 * Reads and writes "CommonData" rows with raw SQLite. Each row has an ID and is also located by
 * the pair DataType and DataID. queryAll is the single reader, and it takes ordering and a limit.
 * query takes the first row using limit "1", and the typed helpers fix DataType before calling it
 * or queryAll. update is an upsert keyed by the DataType and DataID pair, while delete removes by
 * ID.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.CommonData;

import java.util.ArrayList;
import java.util.List;

public class CommonDataDB extends BaseDB {
	
	public static final int NO_LIMIT = 0;
	
	private static CommonDataDB _instance = null;
	
	private static final String TABLE_NAME = "CommonData";

	public static CommonDataDB getInstance() {
		if (_instance == null) {
			_instance = new CommonDataDB();
		}
		return _instance;
	}
	
	private CommonDataDB() {
		
	}

	/**
	 * 取得CommonData数据
	 * @param context
	 * @return
	 */
	public static List<CommonData> queryAll(Context context, String selection, 
			String[] selectionArgs, String orderby, String limit) {
		List<CommonData> commonDataList = new ArrayList<CommonData>();
		
		if (context == null) {
			return commonDataList;
		}
		
		// DB
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		// limit is passed as SQL LIMIT text, and null means no limit.
		Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderby, limit);
		
		if (cursor == null) {
			return commonDataList;
		}
		
		try {
			while (cursor.moveToNext()) {
				CommonData data = new CommonData();
				
				// The ID is read back so that delete can target this exact row later.
				data.setId(cursor.getInt(cursor.getColumnIndex("ID")));
				data.setDataType(cursor.getInt(cursor.getColumnIndex("DataType")));
				data.setDataId(cursor.getInt(cursor.getColumnIndex("DataID")));
				data.setDataText(readString(cursor, cursor.getColumnIndex("DataText")));

				commonDataList.add(data);
			}
		} finally {
			cursor.close();
		}
		
		return commonDataList;
	}

	/**
	 * 插入CommonData数据
	 * @param context
	 * @param data
	 * @return
	 */
	public static long insert(Context context, CommonData data) {
		if (context == null) {
			return -1;
		}
		
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();

		// ID is not set here. The insert returns the new row id, or -1 on failure.
		values.put("DataType", data.getDataType());
		values.put("DataID", data.getDataId());
		values.put("DataText", data.getDataText());
		
		return db.insert(TABLE_NAME, null, values);
	}
	
	public static long update(Context context, CommonData data) {
		if (context == null) {
			return 0;
		}

		// The DataType and DataID pair decides insert versus update. For example, with type 2 and
		// id 35 and no existing row, the data is inserted and the call returns 1.
		CommonData curData = query(context, "DataType = ? AND DataID = ?"
				, new String[] {Integer.toString(data.getDataType()), Integer.toString(data.getDataId())});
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
		
		String[] selectionArgs = new String[] { Integer.toString(data.getDataType()), Integer.toString(data.getDataId()) };

		ContentValues values = new ContentValues();
		values.put("DataType", data.getDataType());
		values.put("DataID", data.getDataId());
		values.put("DataText", data.getDataText());
		// Every row with this pair is rewritten, so the returned count can exceed 1 if the pair is
		// duplicated.
		return db.update(TABLE_NAME, values, "DataType = ? AND DataID = ?", selectionArgs);
	}
	
	public static int delete(Context context, CommonData data)
	{
		// Only data.getId() matters here. A CommonData built without reading it from the table has
		// whatever ID its constructor sets. There is no null-context check either.
		String[] selectionArgs = new String[] { Integer.toString(data.getId()) };
		
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		return db.delete(TABLE_NAME, "ID = ?", selectionArgs);
	}
	
	public static CommonData query(Context context, String selection, String[] selectionArgs) {
		// The "1" limit stops SQLite after the first match, so at most one row is read.
		List<CommonData> datas = queryAll(context, selection, selectionArgs, null, "1");
		
		if (datas.size() > 0) {
			return datas.get(0);

		} else {
			return null;
		}
	}
	
	public static CommonData queryModeLike(Context context, int dataID) {
		String selection = "DataType = ? AND DataID = ?";
		// Fixes DataType at 1, and queryProductLike below fixes it at 2. Both return null when no
		// row matches.
		String[] selectionArgs = new String[] {Integer.toString(1), Integer.toString(dataID)};
		return query(context, selection, selectionArgs);
	}
	
	public static CommonData queryProductLike(Context context, int dataID) {
		String selection = "DataType = ? AND DataID = ?";
		String[] selectionArgs = new String[] {Integer.toString(2), Integer.toString(dataID)};
		return query(context, selection, selectionArgs);
	}
	
	public static List<CommonData> queryByType(Context context, int type) {
		String selection = "DataType = ? ";
		String[] selectionArgs = new String[] {Integer.toString(type)};
		return queryAll(context, selection, selectionArgs, null, null);
	}
	
	public static CommonData queryByDataId(Context context, int type,int dataId) {
		String selection = "DataType = ? AND DataID = ?";
		String[] selectionArgs = new String[] {Integer.toString(type), Integer.toString(dataId)};
		// Unlike query, no limit is applied, so every matching row is read before the first is
		// kept.
		List<CommonData> list = queryAll(context, selection, selectionArgs, null, null);
		if(list.isEmpty()){
			return null;
		}
		return list.get(0);
	}
}
