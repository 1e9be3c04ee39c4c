/*
 * Reads and writes the ProductModels table, where each row links a set number to a model id and
 * carries a TimeStamp. Access goes through the database helper from the base class. queryAll turns
 * cursor rows into ProductModel objects, and the single-row query, the two filter overloads and
 * update all build on it. update works as an upsert keyed on the SetNumber and ModelId pair.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melribex.brickguide.entity.ProductModel;

import java.util.ArrayList;
import java.util.List;

public class ProductModelDB extends BaseDB {

	private static ProductModelDB _instance;

	/**
	 * Creates the shared instance lazily on the first call; later calls return that same object.
	 */
	public static ProductModelDB getInstance() {
		if (_instance == null) {
			_instance = new ProductModelDB();
		}
		return _instance;
	}

	private ProductModelDB() {
		super();
	}

	public static List<ProductModel> queryAll(Context context, String whereClause, String[] whereArgs) {
		List<ProductModel> modelList = new ArrayList<ProductModel>();
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			Cursor cursor = db.query("ProductModels", null, whereClause, whereArgs, null, null, null);

			if (cursor != null) {
				try {
					// Column indexes are looked up once before the loop, so each row is read by
					// position rather than by name.
					int setNumberIndex = cursor.getColumnIndex("SetNumber");
					int modelIdIndex = cursor.getColumnIndex("ModelId");
					int timestampIndex = cursor.getColumnIndex("TimeStamp");

					while (cursor.moveToNext()) {

						ProductModel model = new ProductModel();

						model.setSetNumber(readString(cursor, setNumberIndex));
						model.setModelId(cursor.getInt(modelIdIndex));
						model.setTimestamp(cursor.getLong(timestampIndex));

						modelList.add(model);
					}
				} finally {
					// Closing in finally releases the cursor even if building a model throws.
					cursor.close();
				}
			}
		}
		return modelList;
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; a null
	 * context also gives -1 without opening the database.
	 */
	public static long insert(Context context, ProductModel model) {
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("SetNumber", model.getSetNumber());
			values.put("ModelId", model.getModelId());
			values.put("TimeStamp", model.getTimestamp());

			return db.insert("ProductModels", null, values);
		} else {
			return -1;
		}
	}

	public static long update(Context context, ProductModel model) {

		if (context != null) {

			String[] whereArgs = { model.getSetNumber(), Integer.toString(model.getModelId()) };

			// Existence is checked on the same composite key the update below matches on. When no
			// row exists, the model is inserted instead, and a failed insert (-1) is reported as 0
			// rows while a success is reported as 1.
			if (query(context, "SetNumber = ? AND ModelId = ?", whereArgs) == null) {
				long rows = insert(context, model);

				return rows == -1 ? 0 : 1;
			}
			SQLiteDatabase db = getHelper(context).getWritableDatabase();

			ContentValues values = new ContentValues();

			// Only TimeStamp is rewritten, because the two key columns are the match condition.
			values.put("TimeStamp", model.getTimestamp());

			return db.update("ProductModels", values, "SetNumber = ? AND ModelId = ?", whereArgs);
		}
		return 0;
	}

	/**
	 * Runs the full query and keeps only the first row, or returns null when nothing matches.
	 */
	public static ProductModel query(Context context, String whereClause, String[] whereArgs) {
		List<ProductModel> list = queryAll(context, whereClause, whereArgs);
		if (list.size() > 0) {
			return list.get(0);
		} else {
			return null;
		}
	}

	public static List<ProductModel> queryAll(Context context, String setNumber) {
		return queryAll(context, "SetNumber=?", new String[] { setNumber });
	}

	public static List<ProductModel> queryAll(Context context, int modelId) {
		return queryAll(context, "ModelId=?", new String[] { Integer.toString(modelId) });
	}

	/**
	 * Returns the MAX of the TimeStamp column, or 0 when no context is given.
	 */
	public static long getMaxTimestamp(Context context) {
		if (context != null) {
			SQLiteDatabase db = getHelper(context).getReadableDatabase();

			String sql = "SELECT MAX(Timestamp) FROM ProductModels";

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
}
