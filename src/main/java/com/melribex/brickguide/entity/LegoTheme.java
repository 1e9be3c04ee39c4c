/*
 * Maps one row of the ORMLite table "Themes", keyed by code, with the theme name stored in three
 * per-language columns. fastjson reads the same object, using @JSONField for the snake-case names.
 * getName picks the column matching a language id, defaulting to the device language from LString.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
  * 适用于 Themes 表
  *
  */
@DatabaseTable(tableName = "Themes")
public class LegoTheme implements Serializable {
    private static final long serialVersionUID = 2137176215024335048L;

    @DatabaseField(id=true)
    public String code;

    @DatabaseField
    public String name_en_us;

    @DatabaseField
    public String name_zh_cn;

    @DatabaseField
    public String name_zh_tw;

    @DatabaseField
    public long timestamp;

    @DatabaseField
    public boolean active;

    /**
     * Stored in the column "index_letter", limited by width to 10 characters.
     */
    @DatabaseField(columnName = "index_letter", width = 10)
    @JSONField(name = "index_letter")
    public String indexLetter;  // 索引字母

    @DatabaseField
    @JSONField(name = "product_count")
    public int productCount;    // 隶属此主题下的积木盒个数

    public String getName() {
        return getName(LString.getCurrLang());
    }

    /**
     * Any id other than the three known ones, for example "en-GB", falls to the default label and
     * returns name_zh_cn; a null id throws NullPointerException from the String switch.
     */
    public String getName(String language) {
        switch (language) {
            default:
            case LString.ZH_CN: return name_zh_cn;
            case LString.ZH_TW: return name_zh_tw;
            case LString.EN_US: return name_en_us;
        }
    }

    @Override
    public String toString() {
        return "LegoTheme{" +
                "code='" + code + '\'' +
                ", name_en_us='" + name_en_us + '\'' +
                ", name_zh_cn='" + name_zh_cn + '\'' +
                ", name_zh_tw='" + name_zh_tw + '\'' +
                ", timestamp=" + timestamp +
                ", active=" + active +
                ", indexLetter='" + indexLetter + '\'' +
                ", productCount=" + productCount +
                '}';
    }
}
