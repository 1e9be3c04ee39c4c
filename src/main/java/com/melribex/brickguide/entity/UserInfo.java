package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 缓存用户列表。
 */
@DatabaseTable(tableName = "UserInfo")
public class UserInfo {

    /**
     * 用户id。
     */
    @DatabaseField(id = true)
    @JSONField(name = "user_id")
    public Long   userId;

    /**
     * 用户昵称。
     */
    @JSONField(name = "nickname")
    @DatabaseField
    public String  nickname;

    /**
     * 用户注册时间
     */
    @JSONField(name = "register_time")
    @DatabaseField
    public long registerTime;

    /**
     * 用户头像。
     */
    @JSONField(name = "avatar_link")
    @DatabaseField
    public String  avatarLink;

    /**
     * 用户勋章logo。
     */
    @JSONField(name = "medals")
    @DatabaseField
    public String  medals;

    /**
     * 粉丝数量
     */
    @JSONField(name = "fan_count")
    @DatabaseField
    public int     fanCount;

    /**
     * 关注数量
     */
    @JSONField(name = "followed_count")
    @DatabaseField
    public int     followedCount;

    /**
     * 评论数量
     */
    @JSONField(name = "comment_count")
    @DatabaseField
    public int     commentCount;

    /**
     * 余额上限
     */
    @JSONField(name = "balance_max")
    @DatabaseField
    public int     balanceMax;

    /**
     * 记录用户信息更新时间戳。
     */
    @DatabaseField
    public long refreshTimestamp;
}
