/*
 * Reads and writes per-item counters (like count, rating, rate times) in the ProductDynamicData
 * table, keyed by ID, mapping each row to a DynamicData. queryAll is the single reader, with query
 * and query-by-id asking it for one row, and update uses query to decide between an insert and an
 * in-place update. getMaxTimestamp reports the newest TimeStamp stored.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.DynamicData;

import java.util.ArrayList;
import java.util.List;

public class ProductDynamicDataDB extends BaseDB {

	public static final int NO_LIMIT = 0;
	
	private static final String TABLE_NAME = "ProductDynamicData";

	private static ProductDynamicDataDB _instance;
	public static ProductDynamicDataDB getInstance(){
		if(_instance == null){
			_instance = new ProductDynamicDataDB();
		}
		return _instance;
	}
	
	private ProductDynamicDataDB(){
		
	}

	//limit: NO_LIMIT for all
	public static List<DynamicData> queryAll(Context context, String condition, String[] paras, String order, int limit){
		List<DynamicData> list = new ArrayList<DynamicData>();
		if (context != null) {
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			// The row cap is not passed to SQLite; all matching rows are fetched and the loop
			// below stops reading once the list reaches limit.
			Cursor cursor = db.query(TABLE_NAME, null, condition, paras, 
					null, null, order);
			if (cursor != null) {
				// A negative limit is treated as NO_LIMIT, so 0 or any negative value returns
				// every row.
				if(limit < 0){
					limit = NO_LIMIT;
				}
				try {
					// ID
					final int INDEX_ID = cursor.getColumnIndex("ID");
					// like count
					final int INDEX_LIKE_COUNT = cursor.getColumnIndex("likeCount");
					// RATING
					final int INDEX_RATING = cursor.getColumnIndex("Rating");
					// rate times
					final int INDEX_RATE_TIMES = cursor.getColumnIndex("RateTimes");
					// modify time
					final int INDEX_TIMESTAMP = cursor.getColumnIndex("TimeStamp");
					
					while (cursor.moveToNext()) {
						DynamicData comment = new DynamicData();
						comment.setId(cursor.getInt(INDEX_ID));
						comment.setLike(cursor.getInt(INDEX_LIKE_COUNT));
						comment.setRating(cursor.getDouble(INDEX_RATING));
						comment.setRateTimes(cursor.getInt(INDEX_RATE_TIMES));
						comment.setTimestamp(cursor.getLong(INDEX_TIMESTAMP));
						list.add(comment);
						// With limit 1 the loop breaks right after the first row is added; with
						// NO_LIMIT it runs to the end of the cursor.
						if(limit != NO_LIMIT){
							if(list.size() >= limit){
								break;
							}								
						}
					}
				}
				finally{
					cursor.close();
				}
			}
		}
		return list;
	}
	
	public static long insert(Context context, DynamicData like){
		long rtn = -1L;
		if(context != null){
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = new ContentValues();
			// Unlike update, insert writes ID explicitly, so the stored row keeps the caller's ID.
			values.put("ID", like.getId());
			values.put("likeCount", like.getLike());
			values.put("Rating", like.getRating());
			values.put("RateTimes", like.getRateTimes());
			values.put("TimeStamp", like.getTimestamp());

			rtn = db.insert(TABLE_NAME, null, values);
		}
		
		return rtn;
	}
	
	public static long update(Context context, DynamicData like){
		long rtn = 0;
		if (context != null) {
			// A missing ID is inserted and counted as 1 when the insert succeeds; otherwise the
			// four value columns are overwritten and the updated-row count is returned.
			DynamicData db =  query(context,"ID = ?",new String[]{Integer.toString(like.getId())});
			if (db == null) {
				long r = insert(context,like);
				if (r != -1) {
					rtn = 1;
				}
			} else {

				LegoDBHelper helper = getHelper(context);
				SQLiteDatabase db_w = helper.getWritableDatabase();
				String[] whereArgs = { Integer.toString(like.getId()) };

				ContentValues values = new ContentValues();
				values.put("likeCount", like.getLike());
				values.put("Rating", like.getRating());
				values.put("RateTimes", like.getRateTimes());
				values.put("TimeStamp", like.getTimestamp());

				rtn = db_w.update(TABLE_NAME, values, "ID = ?", whereArgs);

			}

		}
		return rtn;
	}
	
	
	public static DynamicData query(Context context, String condition, String[] paras){
		List<DynamicData> list = queryAll(context,condition,paras,null,1);
		if(list.size() > 0){
			return list.get(0);
		}
		return null;
	}

	public static long getMaxTimestamp(Context context) {
		// A null cursor leaves Long.MAX_VALUE as the result, and a cursor with no row to move to
		// gives 0.
		long max = Long.MAX_VALUE;
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		String sql = "SELECT MAX(Timestamp) FROM " + TABLE_NAME;
		Cursor c = db.rawQuery(sql, null);
		if (c != null) {
			try {
				if (c.moveToNext()) {
					max = c.getLong(0);

				} else {
					max = 0;
				}
			} finally {
				c.close();
			}
		}
		
		return max;
	}

	/**
	 * Same lookup as query with "ID = ?", returning null when no row has that id.
	 */
	public static DynamicData query(Context context, int id){
		List<DynamicData> list = queryAll(context,"ID = ?",new String[]{Integer.toString(id)},null,1);
		if(list.size() > 0){
			return list.get(0);
		}
		return null;
	}
}
