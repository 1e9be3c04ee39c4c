/*
 * Maps a user's point total to a level from 1 to 9, with a badge image and leaf colour for each
 * level. Refreshes the stored LGUser profile from a SimpleUser, and keeps a daily sign-in date in
 * default SharedPreferences. Level helpers for the current user read balanceMax from the stored
 * profile.
 */
package com.melribex.brickguide.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.SimpleUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserManager {
    /**
     * Nine images, one per level; index = level - 1.
     */
    public final static int[] USER_LEVEL_IMAGE_IDS = {
            R.drawable.ic_user_level_1,
            R.drawable.ic_user_level_2,
            R.drawable.ic_user_level_3,
            R.drawable.ic_user_level_4,
            R.drawable.ic_user_level_5,
            R.drawable.ic_user_level_6,
            R.drawable.ic_user_level_7,
            R.drawable.ic_user_level_8,
            R.drawable.ic_user_level_9,
    };

    /**
     * Inclusive upper bounds for levels 1 to 8; a total above the last bound is level 9, so eight
     * bounds give nine levels.
     */
    public static int[] USER_LEVEL_POINTS = {
            300,
            700,
            1200,
            1800,
            3000,
            5000,
            10000,
            20000
    };

    /**
     * Only the listed fields are copied onto the stored user; fields such as the user id keep
     * their saved values.
     */
    public static void saveUserInfo(Context context, SimpleUser simpleUser) {
        LGUser user = LGUser.loadUserInfo(context);
        user.setNickname(simpleUser.nickname);
        user.setEmail(simpleUser.email);
        user.setMobile(simpleUser.mobile);
        user.setAvatarLink(simpleUser.avatarLink);
        user.setRegisterTime(simpleUser.registerTime);
        user.setBalance(simpleUser.balance);
        user.setBalanceMax(simpleUser.balanceMax);
        user.setAdRemoved(simpleUser.adRemoved);
        user.setFollowedCount(simpleUser.followedCount);
        user.setFanCount(simpleUser.fanCount);
        user.setCommentCount(simpleUser.commentCount);
        user.medals = simpleUser.medals;
        user.role = simpleUser.role;
        LGUser.saveUserInfo(context, user);
    }

    public static int getUserLevel(int points) {
        for (int i = 0; i < USER_LEVEL_POINTS.length; i++) {
            // Example: 300 points gives level 1, 301 gives 2, and 20001 falls through all bounds
            // to level 9.
            if (points <= USER_LEVEL_POINTS[i]) {
                return i + 1;
            }
        }
        return USER_LEVEL_POINTS.length + 1;
    }

    public static int getCurUserLevel(Context context) {
        LGUser user = LGUser.loadUserInfo(context);
        // The level comes from balanceMax, not the current balance, so spending points never
        // lowers it.
        return getUserLevel(user.getBalanceMax());
    }

    public static String getUserLevelText(Context context, int points) {
        return context.getString(R.string.user_text_level, getUserLevel(points));
    }

    public static String getCurUserLevelText(Context context) {
        return context.getString(R.string.user_text_level, getCurUserLevel(context));
    }

    public static int getUserLevelImageId(int points) {
        int level = getUserLevel(points);
        level--;
        // Clamping keeps the index in range even if the bounds and image arrays ever differ in
        // length.
        level = Math.min(level, USER_LEVEL_IMAGE_IDS.length - 1);
        level = Math.max(level, 0);
        return USER_LEVEL_IMAGE_IDS[level];
    }

    public static int getUserLevelLeafImageId(int points) {
        // Levels 1 to 3 get green, 4 to 6 blue, and 7 and above orange.
        switch (getUserLevel(points)) {
            case 1:
            case 2:
            case 3:
                return R.drawable.ic_leaf_green;
            case 4:
            case 5:
            case 6:
                return R.drawable.ic_leaf_blue;
            default:
                return R.drawable.ic_leaf_orange;
        }
    }

    public static boolean isUserLoggedIn(Context context) {
        LGUser user = LGUser.loadUserInfo(context);
        // A stored user id of -1 means no one is logged in.
        return user.userId != -1;
    }

    public static void saveSignInDate(Context context) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String today = df.format(new Date());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("sign_in_date", today);
        editor.apply();
    }

    public static boolean isTodaySignedIn(Context context) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String today = df.format(new Date());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // True only when today's local yyyy-MM-dd date was saved by saveSignInDate; a missing
        // entry returns false.
        return today.equals(sp.getString("sign_in_date", ""));
    }
}
