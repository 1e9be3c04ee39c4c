/*
 * Reads and writes the "Category" table with raw SQLite, where Code identifies a row. The object
 * from getNameL reads and writes the name columns under the base name "Name", so this class never
 * touches them directly. update is an upsert keyed by Code, and getMaxTimestamp reports the newest
 * TimeStamp.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.Category;

import java.util.ArrayList;
import java.util.List;

public class CategoryDB extends BaseDB {
	
	private static CategoryDB _instance = null;
	
	public static CategoryDB getInstance() {
		if (_instance == null) {
			_instance = new CategoryDB();
		}
		return _instance;
	}
	
	private CategoryDB() {
		
	}

	/**
	 * 取得所有分类
	 * @param context
	 * @return
	 */
	public static List<Category> queryAll(Context context, String selection, String[] selectionArgs, String orderBy) {
		List<Category> category = new ArrayList<Category>();
		
		if (context == null) {
			return category;
		}
		
		// DB
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();

		// orderBy goes straight to SQLite, and null leaves the order unspecified.
		Cursor cursor = db.query("Category", null, selection, selectionArgs, null, null, orderBy);
		
		if (cursor == null) {
			return category;
		}
		
		try {
			int idx_code = cursor.getColumnIndex("Code");
			int idx_timestamp = cursor.getColumnIndex("TimeStamp");
	
			while (cursor.moveToNext()) {
				Category data = new Category();
				
				data.setCode(readString(cursor, idx_code));
				
				// The name is read by the getNameL object from the cursor with base column "Name",
				// not by a fixed index.
				data.getNameL().readCursor(cursor, "Name");
				
				data.setTimestamp(cursor.getLong(idx_timestamp));
				category.add(data);
			}
		} finally {
			cursor.close();
		}
		
		return category;
	}

	/**
	 * 插入Category数据
	 * @param context
	 * @param data
	 * @return
	 */
	public static long insert(Context context, Category data) {
		if (context == null) {
			return -1;
		}
		
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		
		values.put("Code", data.getCode());
		data.getNameL().putContentValues(values, "Name");
		values.put("TimeStamp", data.getTimestamp());
		
		return db.insert("Category", null, values);
	}
	
	public static Category query(Context context, String selection, String[] selectionArgs) {
		// Reads all matching rows without a limit and keeps only the first one.
		List<Category> datas = queryAll(context, selection, selectionArgs, null);
		
		if (datas.size() > 0) {
			return datas.get(0);

		} else {
			return null;
		}
	}
	
	public static long update(Context context, Category data) {
		if (context == null) {
			return 0;
		}

		String[] selectionArgs = new String[] {data.getCode()};
		
		// Code is the lookup key. With no matching row, the category is inserted, returning 1 on
		// success or 0 on failure.
		Category curData = query(context, "Code = ?", selectionArgs);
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

		// Only the name and TimeStamp are rewritten, because Code is the key used in the WHERE
		// clause.
		data.getNameL().putContentValues(values, "Name");
		
		values.put("TimeStamp", data.getTimestamp());
		return db.update("Category", values, "Code = ?", selectionArgs);
	}
	
	public static long getMaxTimestamp(Context context) {
		// There is no null-context check here, unlike most methods in this class.
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(Timestamp) FROM Category", null);
		
		if (c == null) {
			// A null cursor returns Long.MAX_VALUE rather than 0.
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

}
