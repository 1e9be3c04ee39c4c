/*
 * Keeps the user's medals in the UserMedal table and resolves them to Medal rows through MedalDB.
 * updateAll replaces the whole table, queryAll and queryByMedal read it back, and queryByType
 * joins the two in memory with one MedalDB lookup per stored medal. SQL errors are printed and
 * turned into 0, an empty list or null.
 */
package com.melribex.brickguide.db;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.melribex.brickguide.entity.Medal;
import com.melribex.brickguide.entity.UserMedal;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserMedalDB extends BaseDB {

    public static int updateAll(Context ctx, List<UserMedal> userMedals) {
        if (ctx == null) {
            return 0;
        }
        LegoDBHelper dbh = getHelper(ctx);
        try {
            Dao dao = dbh.getDao(UserMedal.class);
            // The delete builder has no where clause, so every UserMedal row is removed before the
            // new list is inserted; the delete and the insert are separate calls, so an exception
            // in create returns 0 after the old rows are already gone.
            DeleteBuilder db = dao.deleteBuilder();
            db.delete();
            return dao.create(userMedals);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static List<UserMedal> queryAll(Context ctx) {
        List<UserMedal> uml = new ArrayList<>();
        if (ctx == null) {
            return uml;
        }
        LegoDBHelper dbh = getHelper(ctx);
        try {
            Dao medalDao = dbh.getDao(UserMedal.class);
            // If the query throws, the empty list made above is returned instead.
            uml = medalDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return uml;
    }

    public static List<Medal> queryByType(Context ctx, String type) {
        List<Medal> ml = new ArrayList<>();
        if (ctx == null) {
            return ml;
        }
        List<UserMedal> uml = queryAll(ctx);
        for(UserMedal um : uml) {
            // A medal code with no Medal row gives null and is skipped; the type test ignores
            // case, so "ABC" and "abc" both match.
            Medal m = MedalDB.queryById(ctx, um.medalCode);
            if (m != null && m.type.equalsIgnoreCase(type)) {
                ml.add(m);
            }
        }
        return ml;
    }

    public static UserMedal queryByMedal(Context ctx, String mi) {
        if (ctx == null) {
            return null;
        }
        LegoDBHelper dbh = getHelper(ctx);
        try {
            Dao ud = dbh.getDao(UserMedal.class);
            // When several rows share a medal code, only the first one returned is used.
            List<UserMedal> ul = ud.queryForEq("medalCode", mi);
            if (ul.size() > 0) {
                return ul.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }
}
