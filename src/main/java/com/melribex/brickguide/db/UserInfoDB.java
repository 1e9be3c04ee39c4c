/*
 * Static helpers that store and read UserInfo rows through an ORMLite Dao taken from the shared
 * helper that getHelper returns. Each method prints any SQLException and returns 0 or null
 * instead, so a caller cannot tell a failed query from a missing row.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.melribex.brickguide.entity.UserInfo;

import java.sql.SQLException;

public class UserInfoDB extends BaseDB {

    /**
     * Returns the row count reported by Dao.create; a null context or a SQL failure gives 0.
     */
    public static long insert(Context ctx, UserInfo ui) {
        if (ctx == null) {
            return 0;
        }
        LegoDBHelper dbh = getHelper(ctx);
        try {
            Dao dao = dbh.getDao(UserInfo.class);
            return dao.create(ui);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static long update(Context ctx, UserInfo ui) {
        if (ctx == null) {
            return 0;
        }
        LegoDBHelper dbh = getHelper(ctx);
        try {
            Dao dao = dbh.getDao(UserInfo.class);
            // createOrUpdate inserts when no row has the object's id and updates the row
            // otherwise; either way the changed line count is returned.
            return dao.createOrUpdate(ui).getNumLinesChanged();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static UserInfo queryById(Context ctx, long id) {
        LegoDBHelper dbh = getHelper(ctx);
        try {
            Dao dao = dbh.getDao(UserInfo.class);
            return (UserInfo)dao.queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

}
