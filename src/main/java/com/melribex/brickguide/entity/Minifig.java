/*
 * Serializable record of one minifig parsed by fastjson, with snake-case JSON names mapped to
 * camel-case fields.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Minifig implements Serializable {
    public String category;

    public String subcategory;

    public String number;

    public String name;

    @JSONField(name = "character_name")
    public String characterName;

    /**
     * Read when parsing but left out whenever fastjson writes this object.
     */
    @JSONField(serialize = false)
    public String tags;

    @JSONField(name = "thumb_url")
    public String thumbUrl;

    @JSONField(name = "image_url")
    public String imageUrl;

    public int year;

    public long timestamp;

    /**
     * Starts at zero unless the parsed JSON or caller sets it.
     */
    public int quantity = 0;
}
