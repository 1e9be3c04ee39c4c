/*
 * Reads and saves ModelImage records through an ORMLite DAO from the database helper, looking them
 * up by id or by modelId and saving with create-or-update. Each method returns null or 0 for a
 * null context or an SQLException, which is printed, not thrown.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melribex.brickguide.entity.ModelImage;

import java.sql.SQLException;
import java.util.List;

public class ModelImageDB extends BaseDB {
	private static ModelImageDB _instance;

	public static ModelImageDB getInstance() {
		if (null == _instance) {
			_instance = new ModelImageDB();
		}
		return _instance;
	}

	private ModelImageDB() {
	}

	/**
	 * Looks up one image by primary key; queryForId gives null when no row has that id.
	 */
	public static ModelImage queryById(Context ctx, int id) {
		if (null == ctx) {
			return null;
		}

		LegoDBHelper dbHelper = getHelper(ctx);
		Dao<ModelImage, Integer> modelImageDao;
		try {
			modelImageDao = dbHelper.getDao(ModelImage.class);
			ModelImage mi = modelImageDao.queryForId(id);
			return mi;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns all images whose modelId equals the argument, an empty list when none match, and
	 * null for a null context or a query failure, so callers must check for null.
	 */
	public static List<ModelImage> queryByModelId(Context ctx, int modelId) {
		if (null == ctx) {
			return null;
		}

		LegoDBHelper dbHelper = getHelper(ctx);
		Dao<ModelImage, Integer> modelImageDao;
		try {
			modelImageDao = dbHelper.getDao(ModelImage.class);
			QueryBuilder<ModelImage, Integer> builder = modelImageDao
					.queryBuilder();
			List<ModelImage> images = builder.where().eq("modelId", modelId)
					.query();
			return images;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * createOrUpdate inserts when no row has the image's id and updates it otherwise; the result
	 * is the number of rows changed.
	 */
	public static long update(Context ctx, ModelImage mi) {
		if (null == ctx) {
			return 0;
		}
		LegoDBHelper dbHelper = getHelper(ctx);
		Dao<ModelImage, Integer> modelImageDao;
		try {
			modelImageDao = dbHelper.getDao(ModelImage.class);
			return modelImageDao.createOrUpdate(mi).getNumLinesChanged();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
}
