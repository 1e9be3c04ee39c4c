/*
 * Holds the signed-in account's profile, counters and flags, filled either by fastjson from server
 * JSON (field names mapped by @JSONField) or from the app's default SharedPreferences.
 * saveUserInfo writes the fields under the string key constants, and loadUserInfo reads them back
 * with empty-string or zero defaults and NO_USER as the id. logout overwrites most of those keys
 * with the same defaults, deletes the cached avatar files and sends a broadcast. The preferences
 * store is the state shared across the app: a user parsed from JSON is kept only after
 * saveUserInfo, and a userId of NO_USER after loading means no account is saved.
 */
package com.melribex.brickguide.entity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.storage.InternalData;

import java.io.File;

public class LGUser {

    /**
     * Registration channel codes, stored in registerType and read from the JSON field "reg_type";
     * values run 0 to 6 with no gaps.
     */
    public static final int REG_EMAIL       = 0;
    public static final int REG_WECHAT      = 1;
    public static final int REG_MOBILE      = 2;
    public static final int REG_QQ          = 3;
    public static final int REG_ALI         = 4;
    public static final int REG_GOOGLE      = 5;
    public static final int REG_FACEBOOK      = 6;

    /**
     * Id used when no account is saved: loadUserInfo returns it for a null context or a missing
     * USER_ID key, and logout writes it back.
     */
    public static final int NO_USER = -1;

    /**
     * Key constants for the default SharedPreferences; the three count keys are private because
     * only this class's save, load and logout read or write them.
     */
    public static final String USER_ID         = "user_id";
    public static final String EMAIL           = "user_email";
    public static final String AD_REMOVED      = "ad_removed";
    public static final String SESSION_ID      = "user_session_id";
    public static final String NICKNAME        = "nickname";
    public static final String MOBILE          = "mobile";
    public static final String REGISTER_TIME   = "register_time";
    public static final String MODIFY_TIME     = "modify_time";
    public static final String SUBMIT_TIME     = "submit_time";
    public static final String LAST_SIGN_TIME  = "last_sign_time";
    public static final String UNIQUE_ID       = "unique_id";
    public static final String REGISTER_TYPE   = "register_type";
    private static final String COMMENT_COUNT   = "comment_count";
    private static final String FOLLOWED_COUNT  = "followed_count";
    private static final String FAN_COUNT       = "fan_count";
    public static final String BALANCE         = "user_balance";
    public static final String BALANCE_MAX     = "balance_max";
    public static final String VIP             = "user_vip";
    public static final String ROLE            = "role";
    public static final String MAC             = "user_mac";
    public static final String MEDALS          = "medals";

    /**
     * Preference key for avatarLink, which differs from the JSON name "avatar_link", so the two
     * sources must not be confused when adding fields.
     */
    public static final String FACE_LINK          = "face_link";

    @JSONField(name = "user_id")
    public int userId;

    public String email;

    public String nickname;

    @JSONField(name = "avatar_link")
    public String avatarLink;

    public String mobile;

    /**
     * deserialize=false makes fastjson skip these four timestamps when parsing, so their values
     * come only from the setters, the update methods or loadUserInfo.
     */
    @JSONField(deserialize = false)
    public long registerTime;

    @JSONField(deserialize = false)
    public long modifyTime; // 资料修改时间

    @JSONField(deserialize = false)
    public long submitTime; // 最后一次提交数据时间

    @JSONField(deserialize = false)
    public long lastSignTime; // 最后签到时间

    @JSONField(name = "unique_id")
    public String uniqueId;

    @JSONField(name = "reg_type")
    public int registerType;

    @JSONField(name = "session_id")
    public String sessionId;

    @JSONField(name = "comment_count")
    public int commentCount;
    @JSONField(name = "followed_count")
    public int followedCount;
    @JSONField(name = "fan_count")
    public int fanCount;

    /**
     * Ad-free flag kept as an int; only the value 1 counts as removed, as isAdRemoved checks.
     */
    int adRemoved = 0;
    int balance;
    int balanceMax;
    int vip;

    /**
     * Zero means no role; saveUserInfo stores only positive values.
     */
    public int role = 0;
    public String medals;

    String mac;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public void setAvatarLink(String avatarLink) {
        this.avatarLink = avatarLink;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public long getRegisterTime() {
        return registerTime;
    }

    public void setRegisterTime(long registerTime) {
        this.registerTime = registerTime;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public long getSubmitTime() {
        return submitTime;
    }

    public void setSubmitTime(long submitTime) {
        this.submitTime = submitTime;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getRegisterType() {
        return registerType;
    }

    public void setRegisterType(int registerType) {
        this.registerType = registerType;
    }

    /**
     * True only for exactly 1, so a stored 2 or -1 reads as not removed.
     */
    public boolean isAdRemoved() {
        return adRemoved == 1;
    }

    public int getAdRemoved() {
        return adRemoved;
    }

    public void setAdRemoved(int adRemoved) {
        this.adRemoved = adRemoved;
    }

    /**
     * Copies each field into the default preferences in one editor, so all keys change together;
     * userInfo must be non-null.
     */
    public static void saveUserInfo(Context context, LGUser userInfo) {
        // A null context makes this a silent no-op rather than an exception.
        if (context == null) return;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(USER_ID, userInfo.userId);
        editor.putString(EMAIL, userInfo.email);
        editor.putString(SESSION_ID, userInfo.sessionId);
        editor.putString(NICKNAME, userInfo.nickname);
        editor.putString(FACE_LINK, userInfo.avatarLink);
        editor.putString(MOBILE, userInfo.mobile);
        editor.putLong (REGISTER_TIME, userInfo.registerTime);   // 注册时间
        editor.putLong(MODIFY_TIME, userInfo.modifyTime);
        editor.putLong(SUBMIT_TIME, userInfo.submitTime);
        editor.putInt(BALANCE, userInfo.balance);
        editor.putInt(BALANCE_MAX, userInfo.balanceMax);
        editor.putInt(AD_REMOVED, userInfo.adRemoved);
        editor.putInt(VIP, userInfo.vip);
        editor.putLong(LAST_SIGN_TIME, userInfo.lastSignTime);
        editor.putInt(REGISTER_TYPE, userInfo.registerType);
        editor.putString(UNIQUE_ID, userInfo.uniqueId);
        editor.putString(MAC, userInfo.mac);
        editor.putInt(FAN_COUNT, userInfo.fanCount);
        editor.putInt(COMMENT_COUNT, userInfo.commentCount);
        editor.putInt(FOLLOWED_COUNT, userInfo.followedCount);
        editor.putString(MEDALS, userInfo.medals);
        // Non-positive roles remove the key instead of storing it, so loadUserInfo falls back to
        // 0; for example a role of -1 is saved as absent and loads as 0.
        if (userInfo.role > 0) {
            editor.putInt(ROLE, userInfo.role);
        } else {
            editor.remove(ROLE);
        }

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a loadUserInfo right after this sees the new values.
        editor.apply();
    }

    /**
     * Builds a user from preferences, never returning null; strings default to "" rather than
     * null, numbers to 0, and the id to NO_USER when nothing was saved.
     */
    public static LGUser loadUserInfo(Context context) {
        LGUser userInfo = new LGUser();

        // Without a context nothing can be read, so the result is an otherwise empty user marked
        // NO_USER.
        if (context == null) {
            userInfo.setUserId(NO_USER);
            return userInfo;
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        userInfo.setUserId(preferences.getInt(USER_ID, NO_USER));
        userInfo.setEmail(preferences.getString(EMAIL, ""));
        userInfo.setSessionId(preferences.getString(SESSION_ID, ""));
        userInfo.setNickname(preferences.getString(NICKNAME, ""));
        userInfo.setAvatarLink(preferences.getString(FACE_LINK, ""));
        userInfo.setMobile(preferences.getString(MOBILE, ""));
        userInfo.setRegisterTime(preferences.getLong(REGISTER_TIME, 0));
        userInfo.setModifyTime(preferences.getLong(MODIFY_TIME, 0));
        userInfo.setSubmitTime(preferences.getLong(SUBMIT_TIME, 0));
        userInfo.setBalance(preferences.getInt(BALANCE, 0));
        userInfo.setBalanceMax(preferences.getInt(BALANCE_MAX, 0));
        userInfo.setAdRemoved(preferences.getInt(AD_REMOVED, 0));
        userInfo.setVip(preferences.getInt(VIP, 0));
        userInfo.setLastSignTime(preferences.getLong(LAST_SIGN_TIME, 0));
        userInfo.setRegisterType(preferences.getInt(REGISTER_TYPE, 0));
        userInfo.setUniqueId(preferences.getString(UNIQUE_ID, ""));
        userInfo.setMac(preferences.getString(MAC, ""));
        userInfo.setCommentCount(preferences.getInt(COMMENT_COUNT, 0));
        userInfo.setFanCount(preferences.getInt(FAN_COUNT, 0));
        userInfo.setFollowedCount(preferences.getInt(FOLLOWED_COUNT, 0));

        // medals and role are assigned directly because they have no setters.
        userInfo.medals = preferences.getString(MEDALS, "");
        userInfo.role = preferences.getInt(ROLE, 0);

        return userInfo;
    }

    /**
     * Resets the stored account to logged-out defaults, then removes avatar files and notifies
     * listeners; context must be non-null here, unlike in saveUserInfo.
     */
    public static void logout(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();
        // Writing NO_USER is what makes later loadUserInfo calls report no signed-in account.
        editor.putInt(USER_ID, NO_USER);
        editor.putString(SESSION_ID, "");
        editor.putString(NICKNAME, "");
        editor.putString(MOBILE, "");
        editor.putLong(REGISTER_TIME, 0);
        editor.putLong(MODIFY_TIME, 0);
        editor.putLong(SUBMIT_TIME, 0);
        editor.putInt(BALANCE, 0);
        editor.putInt(VIP, 0);
        editor.putLong(LAST_SIGN_TIME, 0);
        editor.putInt(REGISTER_TYPE, 0);
        editor.putString(UNIQUE_ID, "");
        editor.putString(MAC, "");
        editor.putInt(AD_REMOVED, 0);
        editor.putInt(COMMENT_COUNT, 0);
        editor.putInt(FOLLOWED_COUNT, 0);
        editor.putInt(FAN_COUNT, 0);

        editor.putString(MEDALS, "");

        // ROLE is removed rather than zeroed, matching saveUserInfo's handling of non-positive
        // roles; both read back as 0.
        editor.remove(ROLE);
        editor.remove("sign_in_date");
        editor.apply();

        // Runs after apply, so the stored account is already logged out before the avatar files
        // go.
        clearAvatarFile(context);

        // Sent last, so receivers that reload the preferences see the logged-out values already
        // applied above.
        context.sendBroadcast(new Intent("com.melribex.brickguide.ui.payment.BROADCAST_USER_LOGIN_CHANGED"));
    }

    /**
     * Deletes each of the three avatar files from InternalData only if it exists.
     */
    public static void clearAvatarFile(Context context) {
        File file = InternalData.getAvatarFileLarge(context);
        if (file.exists()) {
            file.delete();
        }

        file = InternalData.getAvatarFileTemp(context);
        if (file.exists()) {
            file.delete();
        }

        file = InternalData.getAvatarFile(context);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Stores the current time in whole seconds, not milliseconds; for example 1700000000123 ms
     * becomes 1700000000.
     */
    public void updateModifyTime() {
        long timestamp = System.currentTimeMillis() / 1000L;
        setModifyTime(timestamp);
    }

    /**
     * Same seconds conversion as updateModifyTime, applied to submitTime.
     */
    public void updateSubmitTime() {
        long timestamp = System.currentTimeMillis() / 1000L;
        setSubmitTime(timestamp);
    }

    public int getBalance() {
        return balance;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public int getBalanceMax() {
        return balanceMax;
    }

    public void setBalanceMax(int balanceMax) {
        this.balanceMax = balanceMax;
    }

    public int getVip() {
        return vip;
    }

    public void setVip(int vip) {
        this.vip = vip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getLastSignTime() {
        return lastSignTime;
    }

    public void setLastSignTime(long lastSignTime) {
        this.lastSignTime = lastSignTime;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getFollowedCount() {
        return followedCount;
    }

    public void setFollowedCount(int followedCount) {
        this.followedCount = followedCount;
    }

    public int getFanCount() {
        return fanCount;
    }

    public void setFanCount(int fanCount) {
        this.fanCount = fanCount;
    }

    @Override
    public String toString() {
        return "LGUser{" +
                "userId=" + userId +
                ", sessionId='" + sessionId + '\'' +
                ", email='" + email + '\'' +
                ", nickname='" + nickname + '\'' +
                ", mobile='" + mobile + '\'' +
                ", avatarLink='" + avatarLink + '\'' +
                ", registerTime=" + registerTime +
                ", modifyTime=" + modifyTime +
                ", submitTime=" + submitTime +
                ", lastSignTime=" + lastSignTime +
                ", uniqueId='" + uniqueId + '\'' +
                ", registerType=" + registerType +
                ", commentCount=" + commentCount +
                ", followedCount=" + followedCount +
                ", fanCount=" + fanCount +
                ", balance=" + balance +
                ", balanceMax=" + balanceMax +
                ", vip=" + vip +
                ", adRemoved=" + adRemoved +
                ", mac='" + mac + '\'' +
                ", medals='" + medals + '\'' +
                '}';
    }
}
