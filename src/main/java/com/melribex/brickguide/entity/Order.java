/*
 * Order record decoded by fastjson. Annotated fields map snake_case keys such as trade_no and
 * total_fee, while price, amount and status use their Java names. tradeTime is a java.util.Date,
 * so fastjson converts the trade_time value while decoding.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class Order {
    @JSONField(name = "trade_no")
    public String tradeNo;
    @JSONField(name = "user_id")
    public long userId;
    @JSONField(name = "goods_code")
    public String goodsCode;
    @JSONField(name = "goods_name")
    public String goodsName;
    /**
     * Price, amount and total are whole ints; no unit or currency is recorded in this class.
     */
    public int price;
    public int amount;
    @JSONField(name = "total_fee")
    public int totalFee;
    public int status;
    @JSONField(name = "payment_type")
    public String paymentType;
    @JSONField(name = "trade_time")
    public Date tradeTime;

    @Override
    public String toString() {
        return "Order{" +
                "tradeNo='" + tradeNo + '\'' +
                ", userId=" + userId +
                ", goodsCode='" + goodsCode + '\'' +
                ", goodsName='" + goodsName + '\'' +
                ", price=" + price +
                ", amount=" + amount +
                ", totalFee=" + totalFee +
                ", status=" + status +
                ", paymentType='" + paymentType + '\'' +
                ", tradeTime=" + tradeTime +
                '}';
    }
}
