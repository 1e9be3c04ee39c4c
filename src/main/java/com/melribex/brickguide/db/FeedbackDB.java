/*
 * Reads and writes Feedback entities through the ORMLite DAO from the shared helper: a list sorted
 * by timestamp, an unread count, an upsert and the newest timestamp. Each method catches database
 * errors and prints them, returning null or 0 instead of throwing.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.GenericRawResults;
import com.melribex.brickguide.entity.Feedback;

import java.sql.SQLException;
import java.util.List;

public class FeedbackDB extends BaseDB {
	private static FeedbackDB _instance = null;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards; the private
	 * constructor leaves this as the only way to obtain one.
	 */
	public static FeedbackDB getInstance() {
		if (_instance == null)
			_instance = new FeedbackDB();
		return _instance;
	}
	
	private FeedbackDB() {
		
	}
	
	/**
	 * Oldest first, because ascending is true; returns null rather than an empty list for a null
	 * context or a failed query.
	 */
	public static List<Feedback> queryAll(Context context) {
		if (context == null)
			return null;
		
		LegoDBHelper helper = getHelper(context);
		
		List<Feedback> sample = null;
		try {
			sample = helper.getDao(Feedback.class).queryBuilder()
					.orderBy("timestamp", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return sample;
	}

	/**
	 * Counts rows whose read field is false.
	 */
	public static long countUnread(Context context) {
		if (context == null)
			return 0;
		
		LegoDBHelper helper = getHelper(context);
		
		long count = 0;
		try {
			count = helper.getDao(Feedback.class).queryBuilder()
					.where().eq("read", false).countOf();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return count;
	}
	
	/**
	 * createOrUpdate inserts when the item's ID is not stored yet and updates it otherwise; the
	 * result is the changed-row count, or 0 for a null context or an error.
	 */
	public static long update(Context context, Feedback item) {
		if (context == null)
			return 0;
		
		LegoDBHelper helper = getHelper(context);
		try {
			return helper.getDao(Feedback.class).createOrUpdate(item).getNumLinesChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return 0;
	}
	
	/**
	 * max(timestamp) comes back as text in the first column and is null for an empty table, giving
	 * 0; a value that fails to parse is caught and also yields 0.
	 */
	public static long getMaxTimestamp(Context context) {
		if (context == null)
			return 0;
		
		LegoDBHelper helper = getHelper(context);
		
		try {
			GenericRawResults<String[]> results = 
					helper.getDao(Feedback.class).queryRaw("select max(timestamp) from Feedback");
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
