package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * Like count and rating of one item. Stored in ModelDynamicData and ProductDynamicData (id is
 * the model or product id) and in DynamicData (keyed by itemType and itemId, id is the row id).
 * fastjson reads it from the dynamic-data queries under the keys id, item_type, item_id, like,
 * rating, rate_times and timestamp.
 */
public class DynamicData {
    public int id;
    @JSONField(name = "item_type")
    public String itemType = "";
    @JSONField(name = "item_id")
    public int itemId;
    public int like;
    public double rating;
    @JSONField(name = "rate_times")
    public int rateTimes;
    public long timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getLike() {
        return like;
    }

    public void setLike(int like) {
        this.like = like;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getRateTimes() {
        return rateTimes;
    }

    public void setRateTimes(int rateTimes) {
        this.rateTimes = rateTimes;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
