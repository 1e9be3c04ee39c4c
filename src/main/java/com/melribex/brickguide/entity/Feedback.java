package com.melribex.brickguide.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One message of the feedback chat, stored through ORMLite in the Feedback table and parsed by
 * fastjson from the feedback query (id, content, role, timestamp). read is local only.
 */
@DatabaseTable(tableName = "Feedback")
public class Feedback {
    /**
     * The server's id, a supplied primary key. The local welcome message uses 0.
     */
    @DatabaseField(id = true)
    public int id;

    @DatabaseField
    public String content;

    /**
     * 1 for the user's own messages, 2 for the developer's replies.
     */
    @DatabaseField
    public int role;

    /**
     * Seconds since the epoch.
     */
    @DatabaseField
    public long timestamp;

    @DatabaseField
    public boolean read;

    /**
     * True for the roles the chat can show: user or developer.
     */
    public boolean isValidRole() {
        return role == 1 || role == 2;
    }

    @Override
    public String toString() {
        return "Feedback{" +
                "id=" + id +
                ", content='" + content + '\'' +
                ", role=" + role +
                ", timestamp=" + timestamp +
                ", read=" + read +
                '}';
    }
}
