/*
 * Reads and writes rows of the PaymentPrice table through the SQLite database from the shared
 * helper, mapping each row to a PaymentPrice object. queryAll is the one reader: query wraps it
 * with a limit of one row, and update uses query to choose between inserting and updating by ID.
 * getContentValues builds the column values for both insert and update, and getMaxTimestamp
 * reports the newest TimeStamp stored.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.PaymentPrice;

import java.util.ArrayList;
import java.util.List;

public class PaymentPriceDB extends BaseDB {

	public static final int NO_LIMIT = 0;
	
	private static final String TABLE_NAME = "PaymentPrice";

	private static PaymentPriceDB _instance;
	/**
	 * Created lazily on first call; every method in this class is static, so the instance itself
	 * holds no state.
	 */
	public static PaymentPriceDB getInstance(){
		if(_instance == null){
			_instance = new PaymentPriceDB();
			
		}
		return _instance;
	}
	
	private PaymentPriceDB(){
		
	}
	
	/**
	 * limit goes straight into the SQL LIMIT clause, so null returns every matching row and "1"
	 * returns at most one; a null context yields an empty list without touching the database.
	 */
	public static List<PaymentPrice> queryAll(Context context, String condition, String[] paras, String order, String limit){
		List<PaymentPrice> list = new ArrayList<PaymentPrice>();
		if (context != null) {
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			Cursor cursor = db.query(TABLE_NAME, null, condition, paras, null, null, order, limit);
			if (cursor != null) {
				try {
					// ID
					final int INDEX_ID = cursor.getColumnIndex("ID");
					// Item Id
					final int INDEX_ITEM_ID = cursor.getColumnIndex("ItemId");
					// ITEM_NAME
					final int INDEX_ITEM_NAME = cursor.getColumnIndex("ItemName");
					// PRICE
					final int INDEX_PRICE = cursor.getColumnIndex("Price");
					// Amount
					final int INDEX_AMOUNT = cursor.getColumnIndex("Amount");
					// modify time
					final int INDEX_TIMESTAMP = cursor.getColumnIndex("TimeStamp");
					
					// Column indexes are looked up once before the loop, each row becomes one
					// PaymentPrice, and the finally block closes the cursor even if a read throws.
					while (cursor.moveToNext()) {
						PaymentPrice item = new PaymentPrice();
						item.setId(cursor.getInt(INDEX_ID));
						item.setItemId(cursor.getInt(INDEX_ITEM_ID));
						item.setItemName(readString(cursor, INDEX_ITEM_NAME));
						item.setPrice(cursor.getInt(INDEX_PRICE));
						item.setAmount(cursor.getInt(INDEX_AMOUNT));
						item.setTimestamp(cursor.getLong(INDEX_TIMESTAMP));
						list.add(item);
					}
				}
				finally{
					cursor.close();
				}
			}
		}
		return list;
	}
	
	public static long insert(Context context, PaymentPrice item){
		long rtn = -1L;
		if(context != null){
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db = helper.getWritableDatabase();
			ContentValues values = getContentValues(item);
			// SQLiteDatabase.insert returns the new row id, or -1 on failure, which is also what a
			// null context returns.
			rtn = db.insert(TABLE_NAME, null, values);
		}
		
		return rtn;
	}
	
	public static long update(Context context, PaymentPrice item){
		long rtn = 0;
		if (context != null) {
			// Existence is checked by ID first: a missing row is inserted and counted as 1 when
			// the insert succeeds, otherwise the row's columns are overwritten and the updated-row
			// count is returned.
			PaymentPrice db =  query(context,"ID = ?",new String[]{Integer.toString(item.getId())});
			if (db == null) {
				long r = insert(context,item);
				if (r != -1) {
					rtn = 1;
				}
			} else {

				LegoDBHelper helper = getHelper(context);
				SQLiteDatabase db_w = helper.getWritableDatabase();
				String[] whereArgs = { Integer.toString(item.getId()) };

				ContentValues values = getContentValues(item);
				rtn = db_w.update(TABLE_NAME, values, "ID = ?", whereArgs);

			}

		}
		return rtn;
	}
	
	
	/**
	 * ID is not among the values, so insert stores the row without the item's ID and update uses
	 * the ID only as the WHERE key.
	 */
	private static ContentValues getContentValues(PaymentPrice item){
		ContentValues values = new ContentValues();
		values.put("ItemId", item.getItemId());
		values.put("ItemName", item.getItemName());
		values.put("Price", item.getPrice());
		values.put("Amount", item.getAmount());
		values.put("TimeStamp", item.getTimestamp());
		return values;
	}
	
	public static PaymentPrice query(Context context, String condition, String[] paras){
		List<PaymentPrice> list = queryAll(context,condition,paras, null,"1");
		if(list.size() > 0){
			return list.get(0);
		}
		return null;
	}

	public static long getMaxTimestamp(Context context) {
		long max = Long.MAX_VALUE;
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		// If rawQuery returns null the result stays Long.MAX_VALUE; a cursor with no row to move
		// to gives 0.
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

}
