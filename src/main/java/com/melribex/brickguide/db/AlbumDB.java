/*
 * Stores and reads Album rows through the ORMLite DAO that the shared helper provides, with every
 * method static. Each method checks for a null context first and then returns a neutral value: an
 * empty list, null, -1 or 0. A SQLException is printed and not rethrown, so a failed query looks
 * the same as an empty result. For insert, a failure shows up as 0.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.melribex.brickguide.entity.Album;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AlbumDB extends BaseDB {
	
	public static final int NO_LIMIT = 0;
	
	private static final String TABLE_NAME = "Album";

	/**
	 * 取得所有相册
	 * 
	 * @param context
	 * @return
	 */
	public static List<Album> queryAll(Context context) {
		List<Album> albumList = new ArrayList<Album>();

		// A null context yields an empty, mutable list rather than null, so callers can iterate
		// without a check.
		if (context == null) {
			return albumList;
		}

		// DB
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			albumList = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return albumList;
	}
	
	public static List<Album> queryByUserId(Context context,int userId) {
		List<Album> albumList = new ArrayList<Album>();

		if (context == null) {
			return albumList;
		}

		// DB
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			// Matches on the "userId" column name, so this string has to match the column the
			// Album entity maps.
			albumList = dao.queryForEq("userId", userId);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return albumList;
	}
	
	public static List<Album> queryByNotUserId(Context context,int userId) {
		List<Album> albumList = new ArrayList<Album>();

		if (context == null) {
			return albumList;
		}

		// DB
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			// Returns the albums of every other user, built as a WHERE userId <> ? query.
			albumList = dao.queryBuilder().where().ne("userId", userId).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return albumList;
	}

	/**
	 * 插入Album数据
	 * 
	 * @param context
	 * @param data
	 * @return
	 */
	public static long insert(Context context, Album data) {
		if (context == null) {
			// A null context returns -1, but a failed create leaves ret at 0, so both -1 and 0
			// mean nothing was inserted.
			return -1;
		}
		LegoDBHelper helper = getHelper(context);
		long ret =0;
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			ret = dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static long update(Context context, Album data) {
		if (context == null) {
			return 0;
		}
		long ret = 0;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			// createOrUpdate inserts the album when no row has its id and updates it otherwise.
			// The returned count is the number of rows changed either way.
			CreateOrUpdateStatus status=  dao.createOrUpdate(data);
			ret = status.getNumLinesChanged();
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static Album queryById(Context context, int id) {
		if (context == null) {
			return null;
		}
		Album ret = null;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			// queryForId gives null when no row has this id, which callers cannot tell apart from
			// a null context or a SQL error.
			ret = dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	public static int delete(Context context, int id)
	{
		if (context == null) {
			return 0;
		}
		int ret = 0;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Album, Integer> dao = helper.getDao(Album.class);
			// deleteById returns how many rows were removed, which is 0 when the id is not
			// present.
			ret = dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
