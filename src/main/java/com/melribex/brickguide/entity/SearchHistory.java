package com.melribex.brickguide.entity;

/**
 * One remembered search text, a row of the SearchHistory table. type tells model searches from
 * set searches.
 */
public class SearchHistory {
    public static final int MODEL = 1;
    public static final int PRODUCT = 2;

    /**
     * -1 until the row is read back from the table.
     */
    int id = -1;
    int type;
    String text = "";
    /**
     * Seconds since the epoch.
     */
    long timestamp;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * MODEL or PRODUCT.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
