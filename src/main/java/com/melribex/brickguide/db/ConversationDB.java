/*
 * Stores and reads Conversation rows, keyed by a Long id, through the ORMLite DAO. The operations
 * are paging newest first, insert, upsert by id, lookup, deletion by id, by object or of all rows,
 * and a maximum timestamp taken from a raw aggregate select. A SQLException is printed and turned
 * into 0, null or an empty list. Only queryAll, insert and update check for a null context.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.Dao.CreateOrUpdateStatus;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.melribex.brickguide.entity.Conversation;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ConversationDB extends BaseDB {

	public static final int NO_LIMIT = 0;

	/**
	 * 按时间倒序分页取得会话
	 *
	 * @param context
	 * @return
	 */
	public static List<Conversation> queryAll(Context context, long offset, long limit) {

		List<Conversation> datas = new ArrayList<Conversation>();

		if (context == null) {
			return datas;
		}

		// DB
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Conversation, Long> dao = helper.getDao(Conversation.class);
			QueryBuilder<Conversation, Long>  queryBuilder = dao.queryBuilder();
			// Offset and limit page through the ordered rows. For example, an offset of 20 with a
			// limit of 10 returns the 21st to 30th newest conversations.
			queryBuilder.offset(offset);
			queryBuilder.limit(limit);
			// Sorts on the "timestamp" column with false meaning descending, so the newest rows
			// come first.
			queryBuilder.orderBy("timestamp", false);
			datas = queryBuilder.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return datas;
	}

	/**
	 * 插入Conversation数据
	 *
	 * @param context
	 * @param data
	 * @return
	 */
	public static long insert(Context context, Conversation data) {
		if (context == null) {
			return -1;
		}
		LegoDBHelper helper = getHelper(context);
		long ret = 0;
		try {
			Dao<Conversation, Long> dao = helper.getDao(Conversation.class);
			// A failed create returns 0, while a null context returns -1.
			ret = dao.create(data);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static long update(Context context, Conversation data) {
		if (context == null) {
			return 0;
		}
		long ret = 0;
		LegoDBHelper helper = getHelper(context);
		try {
			Dao<Conversation, Long> dao = helper.getDao(Conversation.class);
			// Inserts when no row has this id and updates otherwise, returning the count of rows
			// changed.
			CreateOrUpdateStatus status = dao.createOrUpdate(data);
			ret = status.getNumLinesChanged();

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public static Conversation queryById(Context context, long id) {
		LegoDBHelper helper = getHelper(context);
		try {
			// get our dao
			Dao<Conversation, Long> configDao = helper.getDao(Conversation.class);
			// Returns null when no row has this id, and also on a SQL error.
			return configDao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int deleteBySenderId(Context context, long senderId) {
		LegoDBHelper helper = getHelper(context);
		try {
			// get our dao
			Dao<Conversation, Long> configDao = helper.getDao(Conversation.class);
			// senderId is passed to deleteById, so it removes the row whose primary key equals
			// that value. The result is the count of rows removed.
			return configDao.deleteById(senderId);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
		
	}

	public static long getMaxTimestamp(Context context) {
		LegoDBHelper helper = getHelper(context);
		try {
			// get our dao
			Dao<Conversation, Long> configDao = helper.getDao(Conversation.class);
			QueryBuilder<Conversation, Long>  queryBuilder = configDao.queryBuilder();
			// selectRaw replaces the column list, so queryRaw yields string rows whose first
			// column is the maximum.
			queryBuilder.selectRaw("max(Timestamp)");
			GenericRawResults<String[]> rawResults = queryBuilder.queryRaw();
			String[] maxArray = rawResults.getFirstResult();
			// On an empty table MAX is NULL, which arrives as a null element and is reported as 0.
			if (maxArray == null || maxArray[0] == null) {
				return 0;
			}
			return Long.parseLong(maxArray[0]);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int delete(Context context, Conversation cf) {
		LegoDBHelper helper = getHelper(context);
		try {
			// get our dao
			Dao<Conversation, Long> configDao = helper.getDao(Conversation.class);
			// The DAO deletes by the id held in cf and returns how many rows went.
			return configDao.delete(cf);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static int deleteAll(Context context) {
		LegoDBHelper helper = getHelper(context);
		try {
			// get our dao
			Dao<Conversation, Long> configDao = helper.getDao(Conversation.class);
			DeleteBuilder<Conversation, Long> deleteBuilder = configDao.deleteBuilder();
			// With no where clause set, the builder deletes every Conversation row and returns how
			// many it removed.
			return deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
	
}
