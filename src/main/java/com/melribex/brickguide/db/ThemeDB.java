/*
 * Reads and writes LegoTheme records through ORMLite DAOs obtained from the database helper, using
 * the theme code as the String id. The operations are insert, lookup by code, two filtered list
 * queries, upsert and a maximum-timestamp query. Each one catches the exception, prints it and
 * returns a fallback value instead of throwing.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melribex.brickguide.entity.LegoTheme;

import java.sql.SQLException;
import java.util.List;

public class ThemeDB extends BaseDB {
	private static ThemeDB _instance;
	
	public static ThemeDB getInstance() {
		if (_instance == null) {
			_instance = new ThemeDB();
		}
		return _instance;
	}
	
	private ThemeDB() {
		super();
	}
	
	/**
	 * Returns the row count from Dao.create; creation errors give 0, and a null context gives -1.
	 */
	public static long insert(Context context, LegoTheme theme) {
		
		if (context == null) {
			return -1;
		}
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			
			int rows = helper.getDao(LegoTheme.class).create(theme);
			
			return rows;
			
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static LegoTheme query(Context context, String themeCode) {
		
		if (context == null) {
			return null;
		}
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			// queryForId looks the theme up by its code and returns null when no theme has that
			// code.
			LegoTheme theme = helper.<Dao<LegoTheme, String>, LegoTheme>getDao(LegoTheme.class).queryForId(themeCode);

			return theme;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<LegoTheme> queryExists(Context context) {
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder<LegoTheme, String> query = helper.<Dao<LegoTheme, String>, LegoTheme>getDao(LegoTheme.class).queryBuilder();
			// Returns only themes with at least one product, sorted ascending by index_letter.
			query.orderBy("index_letter", true).where().gt("productCount", 0);
			List<LegoTheme> list = query.query();

			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	public static List<LegoTheme> queryActive(Context context) {
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			QueryBuilder<LegoTheme, String> query = helper.<Dao<LegoTheme, String>, LegoTheme>getDao(LegoTheme.class).queryBuilder();
			
			// Returns active themes that have at least one product, sorted ascending by code.
			query.orderBy("code", true)
				 .where()
				 .eq("active", true)
				 .and()
				 .gt("productCount", 0);
			List<LegoTheme> list = query.query();

			return list;
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static long update(Context context, LegoTheme theme) {
		
		if (context == null) {
			return 0;
		}
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			
			// createOrUpdate inserts or updates by id, and its changed-line count is returned;
			// errors give 0.
			int rows = helper.getDao(LegoTheme.class).createOrUpdate(theme).getNumLinesChanged();
			
			return rows;
			
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	public static long getMaxTimestamp(Context context) {
		if (context == null) {
			return 0;
		}
		LegoDBHelper helper = getHelper(context);
		
		try {
			// queryRaw returns each row as strings, so the maximum arrives as text and is parsed.
			// An empty table yields a null value, which falls through to 0, as does any query or
			// parse exception.
			GenericRawResults<String[]> ans = helper.getDao(LegoTheme.class).queryRaw("select max(timestamp) from Themes");
			
			String[] rList = ans.getFirstResult();
			if (rList != null && rList.length > 0) {
				String tsStr = rList[0];
				
				if (tsStr != null) {			
					return Long.parseLong(tsStr);
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
}
