/*
 * Maps one row of the ORMLite table "Medal", keyed by code, and is also filled by fastjson, with
 * image_url, disabled_url and list_order mapped to camel-case fields. type holds one of the TYPE_
 * string constants, and level, name, description and privilege describe one medal.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 勋章信息
 */

@DatabaseTable(tableName = "Medal")
public class Medal {
    @DatabaseField(id = true)
    public String code;     // 代码，medal 表的主键

    @DatabaseField
    public String type;

    public static final String TYPE_KEYUSER = "keyuser";    // 核心用户勋章
    public static final String TYPE_VIP     = "vip";        // vip 徽章
    public static final String TYPE_POP     = "pop";        // pop 徽章
    public static final String TYPE_ALBUM   = "album";      // 相册 徽章
    public static final String TYPE_MOC     = "moc";        // MOC徽章

    @DatabaseField
    public int level;       // 等级

    @DatabaseField
    public String name;     // 名称

    @DatabaseField
    public String description;  // 获得条件描述

    @DatabaseField
    public String privilege; // 相应的特权描述


    @DatabaseField
    @JSONField(name = "image_url")
    public String imageUrl;

    /**
     * JSON name "disabled_url"; stored alongside imageUrl as a second image link.
     */
    @DatabaseField
    @JSONField(name = "disabled_url")
    public String disabledUrl;

    /**
     * Kept as a String, so values compare as text rather than numbers.
     */
    @DatabaseField
    @JSONField(name = "list_order")
    public String listOrder;    // 列表排序顺序

    @DatabaseField
    public long timestamp;

    @Override
    public String toString() {
        return "Medal{" +
                "code='" + code + '\'' +
                ", type='" + type + '\'' +
                ", level=" + level +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", privilege='" + privilege + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", listOrder='" + listOrder + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
