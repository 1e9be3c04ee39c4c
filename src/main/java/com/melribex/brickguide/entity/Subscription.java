/*
 * Records one user's subscription to an item and is mapped by fastjson. Fields marked serialize =
 * false, which are id and the submit, update and view timestamps, are left out when the object is
 * written to JSON.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class Subscription {

    @JSONField(serialize = false)
    public int id;

    // 谁提交的这条记录
    @JSONField(name = "user_id")
    public int userId;

    // 提交的item的类型
    @JSONField(name = "item_type")
    public int itemType;

    // item的ID
    @JSONField(name = "item_id")
    public int itemId;

    // 记录最近更新时间戳
    public long timestamp;

    // 记录本条记录提交时间戳。
    @JSONField(serialize = false)
    public long submitTimestamp;

    // 记录本条记录更新时间戳。
    @JSONField(serialize = false)
    public long updateTimestamp;

    // 用户查看这条记录的时间。
    @JSONField(serialize = false)
    public long viewTimestamp;

}
