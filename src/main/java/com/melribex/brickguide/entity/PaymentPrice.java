/*
 * Holds the values of one priced item as plain fields, each read and written through its own
 * getter and setter, with no checks on what is stored.
 */
package com.melribex.brickguide.entity;

/**
 * A row of the PaymentPrice table: a purchasable item with its price and the amount it gives.
 */
public class PaymentPrice {
    int id;
    int itemId;
    /**
     * Starts as an empty string, so an instance whose name was never set gives "" rather than
     * null.
     */
    String itemName = "";
    /**
     * Kept apart from amount; the class computes nothing from the two.
     */
    int price;
    int amount;
    long timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
