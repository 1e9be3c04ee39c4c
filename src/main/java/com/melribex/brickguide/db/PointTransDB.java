/*
 * Stores PointTransaction records through the ORMLite DAO that the shared helper supplies for that
 * entity, rather than through raw SQLite calls. Writes go through create or createOrUpdate,
 * lookups go by id or by a buy-transaction filter, and getMaxTimestamp reads the newest timestamp
 * with a raw query. Each method catches SQLException, prints it, and falls back to a neutral value
 * instead of throwing.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.melribex.brickguide.entity.PointTransaction;

import java.sql.SQLException;

public class PointTransDB extends BaseDB {

	private static PointTransDB _instance;

	/**
	 * Created lazily on first call; all methods are static, so the instance carries no state.
	 */
	public static PointTransDB getInstance(){
		if(_instance == null){
			_instance = new PointTransDB();		
		}
		return _instance;
	}
	
	private PointTransDB(){

		
	}

	/**
	 * Returns -1 for a null context, otherwise the row count that create reports, which stays 0 if
	 * it throws.
	 */
	public static long insert(Context context,PointTransaction item){
		if(context == null){
			return -1;
		}
		LegoDBHelper helper = getHelper(context);
		int rtn = 0;
		try {
			rtn = helper.getDao(PointTransaction.class).create(item);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return rtn;
	}
	
	public static PointTransaction queryById(Context context,long id){
		if(context == null){
			return null;			
		}
		LegoDBHelper helper = getHelper(context);
		PointTransaction db = null;
		try {
			db = helper.<Dao<PointTransaction, Long>, PointTransaction>getDao(PointTransaction.class).queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		}		
		
		return db;
	}
	
	/**
	 * Counts rows whose pointAction is "buy" and whose itemType, itemId and userId all match; one
	 * or more matches gives true, and a query error gives false.
	 */
	public static boolean isItemPurchased(Context context,int userId, int itemType, int item){
		LegoDBHelper helper = getHelper(context);
		Dao<PointTransaction, String> transDao;
		long count = 0;
		try {
			transDao = helper.getDao(PointTransaction.class);

			QueryBuilder<PointTransaction, String> statementBuilder = transDao.queryBuilder();
			Where<PointTransaction, String> whereClause = statementBuilder.where();
			whereClause.eq("pointAction", "buy");
			whereClause.and().eq("itemType", itemType);
			whereClause.and().eq("itemId", item);
			whereClause.and().eq("userId", userId);
			count = whereClause.countOf();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return count > 0;
	}

	public static long update(Context context,PointTransaction item){
		if (context == null) {
			return 0;
		}
		LegoDBHelper helper = getHelper(context);
		 int n = 0;
		try {
			// createOrUpdate inserts when the item's id is not stored yet and updates it
			// otherwise; the changed-line count is returned, with 0 on error or a null context.
			n = helper.getDao(PointTransaction.class).createOrUpdate(item).getNumLinesChanged();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return n;
	}



	public static long getMaxTimestamp(Context context) {
		long max = 0;
		if (context == null) {
			return max;			
		}
		LegoDBHelper helper = getHelper(context);
		
		try {
			String[] results = null;
			// Raw results come back as strings; MAX over an empty table is SQL NULL, so the null
			// check keeps 0, and any query or parse failure also leaves 0.
			GenericRawResults<String[]> rawResults = helper.getDao(PointTransaction.class)
					.queryRaw("select max(timestamp) from PointTransaction");
			results = rawResults.getFirstResult();
			if(results != null && results.length > 0){
				String maxStr = results[0];
				if(maxStr != null){
					max = Long.parseLong(maxStr);
				}
			}
		}  catch (Exception e) {
			e.printStackTrace();
		}
		return max;
	}
}
