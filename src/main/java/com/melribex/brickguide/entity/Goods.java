/*
 * Goods record as fastjson reads it from JSON, with snake_case keys such as goods_type,
 * point_bonus and vip_month mapped to camelCase fields, and Serializable so it can be written with
 * Java serialization.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class Goods implements Serializable {
    public String code;
    public String name;
    public String des;

    public int status;
    @JSONField(name="goods_type")
    public String goodsType;
    public int price;
    public int point;
    @JSONField(name="point_bonus")
    public int pointBonus;
    public int hot;
    public int recommend;
    @JSONField(name="show_order")
    public int showOrder;
    public int promotion;
    @JSONField(name="vip_month")
    public int vipMonth;
    @JSONField(name="vip_month_bonus")
    public int vipMonthBonus;
}
