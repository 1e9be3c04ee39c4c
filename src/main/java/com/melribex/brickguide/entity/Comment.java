/*
 * Comment on an item as fastjson reads it from JSON, with snake_case keys such as item_id mapped
 * to camelCase fields and its replies nested as a list of CommentReply.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class Comment {
    public int id;
    @JSONField(name="item_id")
    public int itemId;
    @JSONField(name="item_type")
    public String itemType;
    @JSONField(name="user_id")
    public int userId;
    @JSONField(name="user_role")
    public int userRole;
    @JSONField(name="user_bal_max")
    public int userBalanceMax;
    public String nickname;
    public String email;
    public String medals;
    @JSONField(name="avatar_link")
    public String avatarLink;
    public float rating;
    public String comment;
    public long time;

    /**
     * Filled from a JSON array named replies; it stays null when the key is absent.
     */
    public List<CommentReply> replies;

}
