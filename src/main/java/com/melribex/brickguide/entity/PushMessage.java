package com.melribex.brickguide.entity;

/**
 * A received push notification, a row of the PushMessage table. rawJson keeps the whole push
 * payload so its extra can be read when the message is opened.
 */
public class PushMessage {
    int id;
    String title = "";
    String message = "";
    String rawJson = "";
    boolean read;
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getRawJson() {
        return rawJson;
    }

    public void setRawJson(String rawJson) {
        this.rawJson = rawJson;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
