/*
 * Pairs a part id with how many of it are used, both in a model's part list and in each step's.
 */
package com.melribex.brickguide.model.entity;

public class BGPartQuantity {
    public int partId;
    public int quantity;

    @Override
    public String toString() {
        return "BGPartQuantity{" +
                "partId=" + partId +
                ", quantity=" + quantity +
                '}';
    }
}
