package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * One part of the catalogue: a row of the Parts table, also parsed by fastjson from the part
 * queries (keys part_id, design_id, color, name, category, timestamp).
 */
public class Brick {
    @JSONField(name = "part_id")
    int partId;
    @JSONField(name = "design_id")
    int designId;
    int color;
    String name = "";
    String category = "";
    long timestamp;

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getDesignId() {
        return designId;
    }

    public void setDesignId(int designId) {
        this.designId = designId;
    }

    /**
     * The colour id, as LegoColors knows it.
     */
    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "Brick{" +
                "partId=" + partId +
                ", designId=" + designId +
                ", color=" + color +
                ", name='" + name + '\'' +
                ", category='" + category + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
