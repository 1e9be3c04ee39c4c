/*
 * fastjson target for a message's extra data: the user name plus an item's type, id and name.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 消息对应的具体数据
 */

public class MessageExtraData {
    @JSONField(name = "user_name")
    public String userName;

    @JSONField(name = "item_type")
    public int itemType;

    @JSONField(name = "item_id")
    public int itemId;

    @JSONField(name = "item_name")
    public String itemName;
}
