/*
 * Holds public user profile fields mapped by fastjson. The @JSONField names give the snake_case
 * JSON keys, and fields without an annotation, such as medals, email, mobile, role and balance,
 * use their own names as keys.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class SimpleUser {

    @JSONField(name = "user_id")
    public int userId;

    @JSONField(name = "nickname")
    public String nickname;

    @JSONField(name = "register_time")
    public long registerTime;

    @JSONField(name = "avatar_link")
    public String avatarLink;

    @JSONField(name = "fan_count")
    public int fanCount;

    @JSONField(name = "followed_count")
    public int followedCount;

    @JSONField(name = "comment_count")
    public int commentCount;

    /**
     * Starts as an empty string rather than null, so it stays empty when the JSON has no medals
     * key.
     */
    public String medals = "";
    public String email;
    public String mobile;

    @JSONField(name = "reg_type")
    public String regType;

    @JSONField(name = "unique_id")
    public String uniqueId;

    public int role = 0;

    public int balance;

    @JSONField(name = "balance_max")
    public int balanceMax;

    @JSONField(name = "ad_removed")
    public int adRemoved;
}
