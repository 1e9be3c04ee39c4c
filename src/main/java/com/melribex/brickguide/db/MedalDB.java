/*
 * Stores Medal entities through the ORMLite DAO from the shared helper. It covers insert, listing
 * all medals or one type sorted by level, lookup by a string ID, upsert and the newest timestamp.
 * Errors are caught and printed, so callers get 0, null or an empty list instead of an exception.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.melribex.brickguide.entity.Medal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class MedalDB extends BaseDB {
	/**
	 * Returns the count of rows created; -1 means a null context and 0 means create threw.
	 */
	public static long insert(Context context, Medal item) {
		if (context == null)
			return -1;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			return helper.getDao(Medal.class).create(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * Returns an empty list for a null context or a failed query.
	 */
	public static List<Medal> queryAll(Context context) {
		List<Medal> result = new ArrayList<Medal>();

		if (context == null)
			return result;
		
		LegoDBHelper helper = getHelper(context);
		try {
			result = helper.getDao(Medal.class).queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static Medal queryById(Context context, String id) {
		if (context == null)
			return null;
		
		LegoDBHelper helper = getHelper(context);
		Medal result = null;
		try {
			// The explicit type arguments give the DAO a String ID type so queryForId takes id as
			// passed; the result is null when no medal has that ID.
			result = helper.<Dao<Medal, String>, Medal>getDao(Medal.class).queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Highest level first, because ascending is false; returns null, not an empty list, for a null
	 * context or an error.
	 */
	public static List<Medal> queryByType(Context context, String type) {
		if (context == null)
			return null;
		
		LegoDBHelper helper = getHelper(context);
		
		List<Medal> result = null;
		try {
			result = helper.getDao(Medal.class).queryBuilder()
					.orderBy("level", false).where()
					.eq("type", type).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
	public static long update(Context context, Medal item) {
		if (context == null)
			return 0;
		
		LegoDBHelper helper = getHelper(context);
		try {
			return helper.getDao(Medal.class).createOrUpdate(item).getNumLinesChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * A null max from an empty table or a value that fails to parse yields 0.
	 */
	public static long getMaxTimestamp(Context context) {
		if (context == null)
			return 0;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			GenericRawResults<String[]> results = 
					helper.getDao(Medal.class).queryRaw("select max(timestamp) from Medal");
			String[] maxColumn = results.getFirstResult();
			if (maxColumn != null && maxColumn.length > 0)
				if (maxColumn[0] != null)
					return Long.parseLong(maxColumn[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
}
