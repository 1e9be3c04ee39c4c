package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * A part id with how many of it a set or model holds. fastjson reads it from the part-list
 * queries under the keys part_id and quantity.
 */
public class BrickQuantity {
    @JSONField(name = "part_id")
    int partId;
    int quantity;

    /**
     * Empty entry, for fastjson.
     */
    public BrickQuantity() {
    }

    public BrickQuantity(int partId, int quantity) {
        this.partId = partId;
        this.quantity = quantity;
    }

    public int getPartId() {
        return partId;
    }

    public void setPartId(int partId) {
        this.partId = partId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
