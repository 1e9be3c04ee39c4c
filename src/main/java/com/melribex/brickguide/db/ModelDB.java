/*
 * Reads and writes models in the local SQLite database, where each model is one Models row plus a
 * part list in ModelParts, both keyed by ModelId. queryAll maps Models rows to ModelInfo, every
 * single-model lookup narrows it to one row, and query adds the parts to build a full Model.
 * Writes go through insertInfo and insertParts; insert and update combine them inside one optional
 * transaction by passing false to the inner calls. update and updateInfo first check whether the
 * ModelId exists and insert instead when it does not. All methods are static and get the database
 * from getHelper.
 */
package com.melribex.brickguide.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.entity.Model;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.comparator.BrickDBComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class ModelDB extends BaseDB {
	public static String TAG = "ModelDB";

	private static ModelDB _instance;

	/**
	 * Creates the instance lazily on the first call and returns that same one afterwards; the data
	 * methods are static and need no instance.
	 */
	public static ModelDB getInstance() {
		if (null == _instance) {
			_instance = new ModelDB();
		}
		return _instance;
	}

	private ModelDB() {
	}

	public static List<ModelInfo> queryAll(Context ctx, String selection,
			String[] selectionArgs, String orderBy) {
		return queryAll(ctx, selection, selectionArgs, orderBy, -1, -1);
	}

	/**
	 * If either offset or limit is -1 there is no LIMIT clause and every matching row is returned.
	 * Otherwise SQLite's "offset, count" form is used, so offset 0 and limit 1 gives "0, 1", only
	 * the first row. A null context gives an empty list.
	 */
	public static List<ModelInfo> queryAll(Context ctx, String selection,
			String[] selectionArgs, String orderBy, int offset, int limit) {
		List<ModelInfo> ret = new ArrayList<ModelInfo>();
		if (null == ctx) {
			return ret;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.query("Models", null, selection, selectionArgs, null,
				null, orderBy,
				(offset == -1 || limit == -1) ? null : String.format(
						Locale.US, "%d, %d", offset, limit));

		if (null != c) {
			try {
				// Column indexes are looked up once per cursor, by the table's own column names
				// such as Vesion, not once per row.
				final int MODEL_ID = c.getColumnIndex("ModelId");
				final int AUTHOR = c.getColumnIndex("Author");
				final int VERSION = c.getColumnIndex("Vesion");
				final int CATEGORY = c.getColumnIndex("Category");
				final int FILENAME = c.getColumnIndex("Filename");
				final int RELEASE_DATE = c.getColumnIndex("ReleaseDate");
				final int BRICKQUANTITY = c.getColumnIndex("BrickQuantity");
				final int FILESIZE = c.getColumnIndex("FileSize");
				final int FILEMD5 = c.getColumnIndex("FileMD5");
				final int FILEMD5LOCAL = c.getColumnIndex("FileMD5Local");
				final int TIMESTAMP = c.getColumnIndex("TimeStamp");
				final int POINT_PRICE = c.getColumnIndex("point_price");
				final int LEVEL = c.getColumnIndex("level");
				final int DESCRIPTION = c.getColumnIndex("Description");
				final int IMAGE_COUNT = c.getColumnIndex("image_count");
				ModelInfo mi;
				while (c.moveToNext()) {
					mi = new ModelInfo();
					mi.setModelId(c.getInt(MODEL_ID));
					// The name object reads its own value from the cursor, given the Name column
					// key, so it has no index here.
					mi.getNameL().readCursor(c, "Name");
					mi.setAuthor(readString(c, AUTHOR));
					mi.setVersion(c.getInt(VERSION));
					mi.setCategory(readString(c, CATEGORY));
					mi.setFilename(readString(c, FILENAME));
					mi.setReleaseDate(readString(c, RELEASE_DATE));
					mi.setBrickQuantity(c.getInt(BRICKQUANTITY));
					mi.setFileSize(c.getLong(FILESIZE));
					mi.setFileMd5(readString(c, FILEMD5));
					mi.setFileMd5Local(readString(c, FILEMD5LOCAL));
					mi.setTimestamp(c.getLong(TIMESTAMP));
					mi.pointPrice = c.getInt(POINT_PRICE);
					mi.level = c.getInt(LEVEL);
					mi.description = c.getString(DESCRIPTION);
					mi.imageCount = c.getInt(IMAGE_COUNT);
					ret.add(mi);
				}
			} finally {
				// Closed in finally so the cursor is released even when mapping a row throws.
				c.close();
			}

		}
		return ret;
	}
	
	
	/**
	 * Resolves the filename to its ModelId first; an unknown filename gives an empty list, not
	 * null.
	 */
	public static List<BrickQuantity> queryParts(Context ctx, String filename) {
		ModelInfo mi = queryInfo(ctx, filename);
		if (mi != null) {
			return queryParts(ctx, mi.getModelId());
		} else {
			return new ArrayList<BrickQuantity>();
		}
	}

	/**
	 * Returns each ModelParts row of the model as a part id with its quantity, in the order SQLite
	 * returns them; a model with no parts gives an empty list.
	 */
	public static List<BrickQuantity> queryParts(Context ctx, int modelId) {
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db
				.query("ModelParts", null, "ModelId=?",
						new String[] { Integer.toString(modelId) }, null,
						null, null);
		List<BrickQuantity> ret = new ArrayList<BrickQuantity>();
		if (null != c) {
			final int PART_ID = c.getColumnIndex("PartId");
			final int QUANTITY = c.getColumnIndex("Quantity");
			try {
				while (c.moveToNext()) {
					int partId = c.getInt(PART_ID);
					int q = c.getInt(QUANTITY);
					ret.add(new BrickQuantity(partId, q));
				}
			} finally {
				c.close();
			}
		}
		return ret;
	}

	/**
	 * Builds a full Model from the first matching Models row, then reads its parts with a second
	 * query by that row's ModelId; null when no row matches.
	 */
	public static Model query(Context ctx, String selection,
			String[] selectionArgs) {
		ModelInfo info = queryInfo(ctx, selection, selectionArgs);
		if (info != null) {
			Model m = new Model(info);
			m.getBricks().addAll(queryParts(ctx, m.getModelId()));
			return m;
		}
		return null;
	}

	public static Model query(Context ctx, String filename) {
		return query(ctx, "Filename = ?",
				new String[] { filename });
	}

	public static Model query(Context ctx, int modelId) {
		return query(ctx, "ModelId = ?",
				new String[] { Integer.toString(modelId) });
	}

	public static ModelInfo queryInfo(Context ctx, int modelId) {
		return queryInfo(ctx, "ModelId = ?",
				new String[] { Integer.toString(modelId) });
	}

	public static ModelInfo queryInfo(Context ctx, String filename) {
		return queryInfo(ctx, "Filename = ?",
				new String[] { filename });
	}

	/**
	 * Asks queryAll for at most one row (offset 0, limit 1) and returns it, or null when nothing
	 * matches.
	 */
	public static ModelInfo queryInfo(Context ctx, String selection,
			String[] selectionArgs) {
		List<ModelInfo> infos = queryAll(ctx, selection, selectionArgs, null,
				0, 1);
		if (infos.size() > 0) {
			return infos.get(0);
		} else {
			return null;
		}
	}

	public static long insert(Context ctx, Model model) {
		return insert(ctx, model, true);
	}

	/**
	 * Writes the Models row and then the part list; both inner calls get false so they join this
	 * transaction instead of opening their own.
	 */
	public static long insert(Context ctx, Model model, boolean useTransaction) {
		if (null == ctx) {
			return -1;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (useTransaction) {
			db.beginTransaction();
		}
		long ret = -1;
		try {
			ret = insertInfo(ctx, model.getInfo(), false);
			// A failed row insert returns -1 at once; finally still ends the transaction, and
			// since it was never marked successful nothing is committed.
			if (ret == -1) {
				return ret;
			}
			// Parts are keyed by the model's own ModelId, not by the row id insertInfo returned.
			insertParts(ctx, model.getModelId(), model.getBricks(), false);

			if (useTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			if (useTransaction) {
				db.endTransaction();
			}
		}
		return ret;
	}

	/**
	 * Replaces the model's whole part list: existing ModelParts rows for modelId are deleted, then
	 * each brick is inserted in sorted order. Returns how many inserts gave a positive row id,
	 * e.g. 3 bricks all inserted gives 3; a null context gives -1.
	 */
	public static long insertParts(Context ctx, int modelId,
			List<BrickQuantity> bricks, boolean useTransaction) {
		if (null == ctx) {
			return -1;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (useTransaction) {
			db.beginTransaction();
		}
		long ret = 0;
		try {
			db.delete("ModelParts", "ModelId=?", new String[] { Integer
					.toString(modelId) });

			// 先对bricks进行排序
			BrickDBComparator comparator = new BrickDBComparator(ctx);
			// Sorting is in place, so the caller's list is reordered as well.
			Collections.sort(bricks, comparator);

			for (BrickQuantity b : bricks) {
				ContentValues cv = new ContentValues();
				cv.put("ModelId", modelId);
				cv.put("PartId", b.getPartId());
				cv.put("Quantity", b.getQuantity());
				long id = db.insert("ModelParts", null, cv);
				if (id > 0) {
					ret++;
				}
			}
			if (useTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
			// Without its own transaction the failure is rethrown so the caller that owns the
			// transaction can roll back; with its own, it is only logged and the unmarked
			// transaction rolls back when it ends.
			if (!useTransaction) {
				throw new RuntimeException(e);
			}
		} finally {
			if (useTransaction) {
				db.endTransaction();
			}
		}
		return ret;
	}

	/**
	 * Inserts one Models row with every column set, ModelId included, and returns the new row id,
	 * or -1 when the context is null or the insert fails or throws.
	 */
	public static long insertInfo(Context ctx, ModelInfo info,
			boolean useTransaction) {
		if (null == ctx) {
			return -1;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (useTransaction) {
			db.beginTransaction();
		}
		long ret = -1;
		try {
			ContentValues cv = new ContentValues();
			cv.put("ModelId", info.getModelId());
			info.getNameL().putContentValues(cv,"Name");
			cv.put("Author", info.getAuthor());
			cv.put("Vesion", info.getVersion());
			cv.put("Category", info.getCategory());
			cv.put("Filename", info.getFilename());
			cv.put("ReleaseDate", info.getReleaseDate());
			cv.put("BrickQuantity", info.getBrickQuantity());
			cv.put("FileSize", info.getFileSize());
			cv.put("FileMD5", info.getFileMd5());
			cv.put("FileMD5Local", info.getFileMd5Local());
			cv.put("TimeStamp", info.getTimestamp());
			cv.put("point_price", info.pointPrice);
			cv.put("level", info.level);
			cv.put("Description", info.description);
			cv.put("image_count", info.imageCount);
			ret = db.insert("Models", null, cv);
			if (useTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			if (useTransaction) {
				db.endTransaction();
			}
		}
		return ret;
	}

	public static int update(Context ctx, Model model) {
		return update(ctx, model, true);
	}
	
	/**
	 * Updates an existing model and replaces its parts. When no model with this ModelId exists it
	 * inserts instead and returns 1 on success, 0 otherwise; the existence check goes through
	 * query, which also reads the parts.
	 */
	public static int update(Context ctx, Model model, boolean useTransaction) {
		if (null == ctx) {
			return 0;
		}
		if (query(ctx, "ModelId = ?",
				new String[] { Integer.toString(model.getModelId()) }) == null) {
			if (insert(ctx, model, useTransaction) != -1) {
				return 1;
			} else {
				return 0;
			}
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (useTransaction) {
			db.beginTransaction();
		}
		int ret = 0;
		try {
			// updateInfo gets the same flag, so with true it begins a transaction nested inside
			// the one begun above.
			ret = updateInfo(ctx, model.getInfo(), useTransaction);
			int modelId = model.getModelId();
			// Parts are replaced wholesale as in insertParts, but the inserts are not counted; the
			// return value is only the number of Models rows updateInfo reported.
			db.delete("ModelParts", "ModelId=?", new String[] { Integer
					.toString(model.getModelId()) });

			// 先对bricks进行排序
			List<BrickQuantity> bricks = model.getBricks();
			BrickDBComparator comparator = new BrickDBComparator(ctx);
			Collections.sort(bricks, comparator);

			for (BrickQuantity b : bricks) {
				ContentValues cv = new ContentValues();
				cv.put("ModelId", modelId);
				cv.put("PartId", b.getPartId());
				cv.put("Quantity", b.getQuantity());
				db.insert("ModelParts", null, cv);
			}

			if (useTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			if (useTransaction) {
				db.endTransaction();
			}
		}
		return ret;
	}

	/**
	 * Rewrites every column of the Models row except ModelId, matched by the info's ModelId, and
	 * returns the number of rows changed; an absent row is inserted instead, giving 1 or 0.
	 */
	public static int updateInfo(Context ctx, ModelInfo info, boolean useTransaction) {
		if (null == ctx) {
			return 0;
		}
		int ret = 0;
		String[] selectionArgs = new String[] { Integer.toString(info.getModelId()) };
		if (query(ctx, "ModelId = ?",
				selectionArgs) == null) {
			if (insertInfo(ctx, info, useTransaction) != -1) {
				return 1;
			} else {
				return 0;
			}
		}

		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (useTransaction) {
			db.beginTransaction();
		}

		try {
			ContentValues cv = new ContentValues();

			info.getNameL().putContentValues(cv,"Name");
			cv.put("Author", info.getAuthor());
			cv.put("Vesion", info.getVersion());
			cv.put("Category", info.getCategory());
			cv.put("Filename", info.getFilename());
			cv.put("ReleaseDate", info.getReleaseDate());
			cv.put("BrickQuantity", info.getBrickQuantity());
			cv.put("FileSize", info.getFileSize());
			cv.put("FileMD5", info.getFileMd5());
			cv.put("FileMD5Local", info.getFileMd5Local());
			cv.put("TimeStamp", info.getTimestamp());
			cv.put("point_price", info.pointPrice);
			cv.put("level", info.level);
			cv.put("Description", info.description);
			cv.put("image_count", info.imageCount);
			ret = db.update("Models", cv, "ModelId = ?",
					selectionArgs);
			if (useTransaction) {
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
			e.printStackTrace();
		} finally {
			if (useTransaction) {
				db.endTransaction();
			}
		}
		return ret;
	}

	/**
	 * Returns the newest TimeStamp in Models; SQLite column names are case-insensitive, so
	 * Timestamp matches it. A null cursor gives Long.MAX_VALUE and a cursor with no row gives 0.
	 */
	public static long getMaxTimestamp(Context ctx) {
		LegoDBHelper dbHelper = getHelper(ctx);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor c = db.rawQuery("SELECT MAX(Timestamp) FROM Models", null);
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
