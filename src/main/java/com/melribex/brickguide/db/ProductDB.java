/*
 * Keeps set records in two SQLite tables: Products holds one row of details per set number and
 * ProductParts holds that set's part ids and quantities. Reads build a ProductInfo from Products
 * and, for a full Product, attach the parts loaded by set number. Writes pair the two tables:
 * insert and update write the info row and then replace the part rows, optionally inside one
 * transaction owned by the outer call, while the inner calls are passed isAtomic false so they
 * join it. getMaxTimestamp reports the newest TimeStamp in Products.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.entity.Product;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.entity.comparator.BrickDBComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ProductDB extends BaseDB {

	public static String TAG = "ProductDB";
	
	private static ProductDB _instance;
	public static ProductDB getInstance(){
		if(_instance == null){
			_instance = new ProductDB();
		}
		return _instance;
	}
	
	private ProductDB(){	
		
	}
	

	/**
	 * Passing -1 for both offset and limit leaves the LIMIT clause out, so every matching row is
	 * returned.
	 */
	public static List<ProductInfo> queryAll(Context context, String condition, String[] paras, String order){
		return queryAll(context, condition, paras, order, -1, -1);
	}
	
	public static List<ProductInfo> queryAll(Context context, String condition, String[] paras, String order, int offset, int limit){
		List<ProductInfo> list = new ArrayList<ProductInfo>();
		if (context != null) {
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db = helper.getReadableDatabase();
			
			String limitStr = null;
			// The limit string uses SQLite's "offset, count" form: offset 20 and limit 10 give
			// "20, 10", skipping 20 rows and returning up to 10; a -1 in either argument disables
			// paging entirely.
			if(offset != -1 && limit != -1){
				limitStr = String.format(Locale.US, "%d, %d", offset, limit);
			}
			
			Cursor cursor = db.query("Products", null, condition, paras, null, null, order, limitStr);
			if (cursor != null) {
				try {
					// number
					final int INDEX_NUMBER = cursor.getColumnIndex("SetNumber");
					// product id
					final int INDEX_PRODUCT_ID = cursor.getColumnIndex("ProductId");
					// theme
					final int INDEX_THEME = cursor.getColumnIndex("Theme");
					//age range
					final int INDEX_AGE_RANGE = cursor.getColumnIndex("AgeRange");
					//year
					final int INDEX_YEAR = cursor.getColumnIndex("Year");
					//brick quantity
					final int INDEX_PIC_QUANTITY = cursor.getColumnIndex("BrickQuantity");
					//minifigs	
					final int INDEX_MINIFIGS = cursor.getColumnIndex("minifigs");
					// modify time
					final int INDEX_TIMESTAMP = cursor.getColumnIndex("TimeStamp");
					
					while (cursor.moveToNext()) {
						ProductInfo record = new ProductInfo();
						
						record.setNumber(readString(cursor, INDEX_NUMBER));
						record.setProductId(cursor.getInt(INDEX_PRODUCT_ID));
						// The name is read by the name object itself, starting from the base
						// column name Name rather than from a fixed index.
						record.getNameL().readCursor(cursor, "Name");
						record.setTheme(readString(cursor, INDEX_THEME));
						record.setAgeRange(readString(cursor, INDEX_AGE_RANGE));
						record.setYearReleased(readString(cursor, INDEX_YEAR));
						record.setBrickQuantity(cursor.getInt(INDEX_PIC_QUANTITY));
						record.setMinifigs(cursor.getInt(INDEX_MINIFIGS));
						record.setTimestamp(cursor.getLong(INDEX_TIMESTAMP));
						list.add(record);
					}
				}
				finally{
					cursor.close();
				}
			}
		}
		return list;
	}
	
	
	/**
	 * Loads the info row first; only when one exists are the part rows for its set number fetched
	 * and added to the new Product's brick list, so a missing product yields null.
	 */
	public static Product query(Context context, String condition, String[] paras){
		ProductInfo info = queryInfo(context,condition,paras);
		Product item = null;
		if(info != null){
			item = new Product(info);
			List<BrickQuantity> parts = queryParts(context, item.getNumber());
			item.getBricks().addAll(parts);
			
		}
		return item;
		
	}
	
	public static ProductInfo queryInfo(Context context, String condition, String[] paras){
		// Offset 0 with limit 1 fetches only the first matching row.
		List<ProductInfo> list = queryAll(context,condition,paras, null, 0,1);
		if(list.size() > 0){
			return list.get(0);
		}
		return null;
		
	}
	
	/**
	 * Returns an empty list when the set has no part rows; the cursor is closed in finally even if
	 * a read throws.
	 */
	public static List<BrickQuantity> queryParts(Context context, String setNumber){
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query("ProductParts", null, "SetNumber=?", new String[]{setNumber}, null, null, null);
		
		List<BrickQuantity> parts = new ArrayList<BrickQuantity>();
		if(cursor != null){
			int partColumn = cursor.getColumnIndex("PartId");
			int quantityColumn = cursor.getColumnIndex("Quantity");
			try{
				while (cursor.moveToNext()) {
					int partId = cursor.getInt(partColumn);
					int quantity = cursor.getInt(quantityColumn); 
					BrickQuantity part = new BrickQuantity(partId,quantity);
					
					parts.add(part);
				}
			}finally{
				cursor.close();
			}
		}
		return parts;
		
	}
	
	public static Product query(Context context, String number){
		return query(context,"SetNumber = ?", new String[]{number});
	}
	
	public static Product query(Context context, int productId){
		return query(context,"ProductId = ?", new String[]{Integer.toString(productId)});
	}
	
	public static ProductInfo queryInfo(Context context, String number){
		return queryInfo(context,"SetNumber = ?", new String[]{number});
	}
	
	public static ProductInfo queryInfo(Context context, int productId){
		return queryInfo(context,"ProductId = ?", new String[]{Integer.toString(productId)});
	}
	
	public static long insert(Context context,Product record){
		return insert(context,record,true);
	}
	
	/**
	 * With isAtomic true this call opens the transaction and both helpers run with isAtomic false
	 * so their writes share it. A failed info insert (-1) skips the parts and leaves the
	 * transaction unmarked, and an exception rethrown by insertParts lands in the catch below, so
	 * endTransaction rolls both tables back. The returned value is the info row id, or -1.
	 */
	public static long insert(Context context,Product record, boolean isAtomic){
		long rtn = -1;
		if(context != null){
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db =  helper.getWritableDatabase();
			if(isAtomic){
				db.beginTransaction();
			}
			try{
				rtn = ProductDB.insertInfo(context, record.getInfo(), false);
				if(rtn != -1){
					ProductDB.insertParts(context, record.getNumber(), record.getBricks(),false);
					if(isAtomic){
						db.setTransactionSuccessful();
					}
				}
			}
			catch(Exception ex){
				Log.e(TAG, String.valueOf(ex.getMessage()));
				ex.printStackTrace();
			}
			finally{
				if(isAtomic){
					db.endTransaction();
				}
			}
		}
		
		return rtn;
	}
	
	public static int insertParts(Context context,String setNumber,List<BrickQuantity> parts,boolean isAtomic){
		int rtn = -1;
		if(context != null){
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db =  helper.getWritableDatabase();
			if(isAtomic){
				db.beginTransaction();
			}
			try{
				
				rtn = 0;
				
				// Existing parts for the set are deleted first, so the call replaces the stored
				// part list rather than adding to it.
				db.delete("ProductParts", "SetNumber=?", new String[]{setNumber});
				
				// The caller's list is sorted in place before insertion, so the rows go in
				// comparator order.
				Collections.sort(parts, new BrickDBComparator(context));
				
				for(BrickQuantity part:parts){
					ContentValues values = new ContentValues();
					values.put("SetNumber",setNumber);
					values.put("PartId", part.getPartId());
					values.put("Quantity", part.getQuantity());

					// Only inserts that return a positive row id are counted; the result is the
					// number of rows written, or -1 for a null context.
					if(db.insert("ProductParts", null, values) > 0){
						rtn++;
					}
				}
				if(isAtomic){
					db.setTransactionSuccessful();
				}
			}
			catch(Exception ex){
				Log.e(TAG, String.valueOf(ex.getMessage()));
				ex.printStackTrace();
				// When joined to an outer transaction the error is rethrown, letting the caller's
				// catch skip setTransactionSuccessful so the whole transaction rolls back.
				if(!isAtomic){
					throw new RuntimeException(ex);
				}
			}
			finally{
				if(isAtomic){
					db.endTransaction();
				}
			}
		}
		
		return rtn;
	}

	/**
	 * Writes one Products row, SetNumber included, and returns its row id; a null context or an
	 * exception gives -1, since the catch only logs.
	 */
	public static long insertInfo(Context context,ProductInfo record, boolean isAtomic){
		long rtn = -1;
		if(context != null){
			LegoDBHelper helper = getHelper(context);
			SQLiteDatabase db =  helper.getWritableDatabase();
			if(isAtomic){
				db.beginTransaction();
			}
			try{
				ContentValues values = new ContentValues();
				values.put("SetNumber", record.getNumber());
				record.getNameL().putContentValues(values, "Name");
				values.put("ProductId", record.getProductId());
				values.put("Theme", record.getTheme());
				values.put("AgeRange", record.getAgeRange());
				values.put("Year", record.getYearReleased());
				values.put("BrickQuantity", record.getBrickQuantity());
				values.put("minifigs", record.getMinifigs());
				values.put("TimeStamp", record.getTimestamp());

				rtn = db.insert("Products", null, values);
				
				if(isAtomic){
					db.setTransactionSuccessful();
				}
			}
			catch(Exception ex){
				Log.e(TAG, String.valueOf(ex.getMessage()));
				ex.printStackTrace();
			}
			finally{
				if(isAtomic){
					db.endTransaction();
				}
			}
		}
		
		return rtn;
	}
	
	public static int update(Context context,Product record){
		return update(context,record,true);
	}
	
	public static int update(Context context,Product record, boolean isAtomic){
		int rtn = 0;
		if(context != null){
			// The lookup by SetNumber loads the full product, parts included, only to test
			// existence; a missing set goes through the atomic insert and counts as 1.
			Product db = query(context, "SetNumber = ?", new String[]{record.getNumber()});
			if(db == null){
				long r = insert(context,record);
				if(r != -1){
					rtn = 1;
				}
			}
			else{

				LegoDBHelper helper = getHelper(context);
				SQLiteDatabase db_w =  helper.getWritableDatabase();
				if(isAtomic){
					db_w.beginTransaction();
				}
				try{
					
					// The return value is the Products row count from updateInfo; a parts failure
					// rethrows into the catch below and so, when atomic, rolls back the info
					// update too.
					rtn = updateInfo(context, record.getInfo(), false);
					
					//delete all and then add back.
					insertParts(context, record.getNumber(), record.getBricks(), false);
					
					if(isAtomic){
						db_w.setTransactionSuccessful();
					}
					Log.i(TAG, String.format("updating product successful. Set Number: %s", record.getNumber()));
				}
				catch(Exception ex){
					Log.e(TAG, String.valueOf(ex.getMessage()));
					ex.printStackTrace();
				}
				finally{
					if(isAtomic){
						db_w.endTransaction();
					}
				}

			}
		}
		return rtn;
	}
	
	public static int updateInfo(Context context,ProductInfo record, boolean isAtomic){
		int rtn = 0;
		if(context != null){
			String [] args = new String[]{record.getNumber()};
			// Existence is checked by SetNumber; a missing set is inserted with the caller's
			// isAtomic flag and counted as 1 when that insert succeeds.
			Product db = query(context, "SetNumber = ?", args);
			if(db == null){
				long r = insertInfo(context,record, isAtomic);
				if(r != -1){
					rtn = 1;
				}
			}
			else{

				LegoDBHelper helper = getHelper(context);
				SQLiteDatabase db_w =  helper.getWritableDatabase();
				if(isAtomic){
					db_w.beginTransaction();
				}
				try{
					// SetNumber is left out of the values because it is the WHERE key; every other
					// column is overwritten, and the result is the number of rows matched.
					ContentValues values = new ContentValues();
					record.getNameL().putContentValues(values, "Name");
					values.put("ProductId", record.getProductId());
					values.put("Theme", record.getTheme());
					values.put("AgeRange", record.getAgeRange());
					values.put("Year", record.getYearReleased());
					values.put("BrickQuantity", record.getBrickQuantity());
					values.put("minifigs", record.getMinifigs());
					values.put("TimeStamp", record.getTimestamp());

					rtn = db_w.update("Products", values,"SetNumber = ?", args);
					
					if(isAtomic){
						db_w.setTransactionSuccessful();
					}
					Log.i(TAG, String.format("updating product successful. Set Number: %s", record.getNumber()));
				}
				catch(Exception ex){
					Log.e(TAG, String.valueOf(ex.getMessage()));
					ex.printStackTrace();
				}
				finally{
					if(isAtomic){
						db_w.endTransaction();
					}
				}

			}
		}
		return rtn;
	}

	public static long getMaxTimestamp(Context context) {
		if(context == null){
			return 0;
		}

		long max = Long.MAX_VALUE;
		LegoDBHelper helper = getHelper(context);
		SQLiteDatabase db = helper.getReadableDatabase();
		// SQLite column names are case-insensitive, so Timestamp here reads the TimeStamp column
		// written above; a null context gives 0 and a null cursor leaves Long.MAX_VALUE.
		String sql = "SELECT MAX(Timestamp) FROM Products";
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
