/*
 * One point transaction that is both a fastjson target with snake_case key names and an ORMLite
 * row in table PointTransaction, so the same object can be decoded from JSON and saved locally
 * without conversion. id is the primary key and comes with the data. The transaction date is kept
 * twice, as the tranDate string and the tranTime Date.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "PointTransaction")
public class PointTransaction {
    @DatabaseField(id = true)
    @JSONField(name = "id")
    public long id;
    @DatabaseField
    @JSONField(name = "user_id")
    public int userId;
    @DatabaseField
    @JSONField(name = "point_action")
    public String pointAction;
    @DatabaseField
    @JSONField(name = "item_type")
    public int itemType;
    @DatabaseField
    @JSONField(name = "item_id")
    public int itemId;
    @DatabaseField
    @JSONField(name = "quantity")
    public int quantity;
    @DatabaseField
    @JSONField(name = "price")
    public int price;
    @DatabaseField
    @JSONField(name = "total")
    public int total;
    @DatabaseField
    @JSONField(name = "balance")
    public int balance;
    @DatabaseField
    @JSONField(name = "description")
    public String description;
    @DatabaseField
    @JSONField(name = "tran_date")
    public String tranDate;
    @DatabaseField
    @JSONField(name = "tran_time")
    public Date tranTime;
    /**
     * Has no JSON annotation, so fastjson binds a key named timestamp to it if one is present.
     */
    @DatabaseField
    public long timestamp;

    @Override
    public String toString() {
        return "PointTransaction{" +
                "id=" + id +
                ", userId=" + userId +
                ", pointAction='" + pointAction + '\'' +
                ", itemType=" + itemType +
                ", itemId=" + itemId +
                ", quantity=" + quantity +
                ", price=" + price +
                ", total=" + total +
                ", balance=" + balance +
                ", description='" + description + '\'' +
                ", tranDate='" + tranDate + '\'' +
                ", tranTime=" + tranTime +
                ", timestamp=" + timestamp +
                '}';
    }
}
