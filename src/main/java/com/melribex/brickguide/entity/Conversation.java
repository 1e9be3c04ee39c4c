/*
 * Conversation summary in the Conversation table, with userId as the primary key so at most one
 * row exists per userId.
 */
package com.melribex.brickguide.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Conversation")
public class Conversation {
    /**
     * Supplied by the caller rather than generated, so two conversations with the same userId
     * cannot both be stored.
     */
    @DatabaseField(id = true)
    public long userId;

    @DatabaseField
    public String userName;

    @DatabaseField
    public long timestamp;

    @DatabaseField
    public long unreadCount;

    @DatabaseField
    public String message;

    @Override
    public String toString() {
        return "Conversation{" +
                "userId=" + userId +
                ", userName='" + userName + '\'' +
                ", timestamp=" + timestamp +
                ", unreadCount=" + unreadCount +
                ", message='" + message + '\'' +
                '}';
    }
}
