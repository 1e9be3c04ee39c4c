/*
 * Result of a point change decoded by fastjson. point, balance and balance_max come from annotated
 * keys, while code and availCount have no annotation and map by their Java names.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class PointChange {
    public int code;
    @JSONField(name = "point")
    public int point;
    @JSONField(name = "balance")
    public int balance;
    @JSONField(name = "balance_max")
    public int balanceMax;
    public int availCount;

    @Override
    public String toString() {
        return "PointChange{" +
                "code=" + code +
                ", point=" + point +
                ", balance=" + balance +
                ", balanceMax=" + balanceMax +
                ", availCount=" + availCount +
                '}';
    }
}
