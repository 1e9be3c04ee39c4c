/*
 * Stores and reads Banner rows, keyed by a Long id, through the ORMLite DAO from the shared
 * helper. Errors are printed and mapped to -1, 0 or null, following the pattern of the other
 * ORMLite tables.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melribex.brickguide.entity.Banner;

import java.sql.SQLException;
import java.util.List;

public class BannerDB extends BaseDB {

	/**
	 * 插入Banner数据
	 *
	 * @param context
	 * @param data
	 * @return
	 */
	public static long insert(Context context, Banner data) {
		if (context == null) {
			return -1;
		}
		LegoDBHelper helper = getHelper(context);
		long ret =0;
		try {
			Dao<Banner, Long> dao = helper.getDao(Banner.class);
			// A failed create returns 0, while a null context returns -1.
			ret = dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static Banner queryById(Context context, long id) {
		if (context == null) {
			return null;
		}
		Banner ret = null;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Banner, Long> dao = helper.getDao(Banner.class);
			ret = dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static List<Banner> queryByType(Context context, int type) {
		if (context == null) {
			// Unlike the list queries elsewhere, this returns null instead of an empty list for a
			// null context, and also for a SQL error. Callers must null-check the result.
			return null;
		}
		List<Banner> ret = null;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Banner, Long> dao = helper.getDao(Banner.class);
			QueryBuilder<Banner, Long>  builder= dao.queryBuilder();
			// Limit and order are set on the same builder that where() extends, so the query
			// returns at most five banners of the given item_type, newest timestamp first.
			builder.limit(5l);
			builder.orderBy("timestamp",false);
			ret = builder.where().eq("item_type", type).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static long update(Context context, Banner data) {
		if (context == null) {
			return 0;
		}
		long ret = 0;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Banner, Long> dao = helper.getDao(Banner.class);
			CreateOrUpdateStatus status=  dao.createOrUpdate(data);
			// Gives the number of rows created or updated for this banner's id.
			ret = status.getNumLinesChanged();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

}
