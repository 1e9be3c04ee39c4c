/*
 * Short user summary of id, nickname, avatar link and update timestamp, mapped by fastjson;
 * timestamp uses its own name as key.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class UserIndex {

    @JSONField(name = "user_id")
    public int userId;

    /**
     * 用户昵称。
     */
    @JSONField(name = "nickname")
    public String  nickname;

    /**
     * 用户头像。
     */
    @JSONField(name = "avatar_link")
    public String   avatarLink;

    /**
     * 记录用户信息更新时间戳。
     */
    public long timestamp;

}
