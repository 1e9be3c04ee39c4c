/*
 * Album record that ORMLite stores in the Album table and fastjson maps from JSON, with snake_case
 * keys bound to camelCase fields by JSONField. commentCount has no DatabaseField, so it comes only
 * from JSON and is not kept when the row is saved and read back. The TYPE_ and STATUS_ constants
 * give named int codes; nothing in the class checks fields against them.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "Album")
public class Album implements Serializable {
    public final static int TYPE_UNKNOWN = 0;
    public final static int TYPE_MOC = 1;
    /**
     * The types count up from TYPE_MOC, so REPRINT is 2, SCENE 3 and PRODUCT 4.
     */
    public final static int TYPE_REPRINT = TYPE_MOC+1;
    public final static int TYPE_SCENE = TYPE_MOC+2;
    public final static int TYPE_PRODUCT = TYPE_MOC+3;

    public final static int STATUS_FAILED = 0;    // 已删除
    public final static int STATUS_OK = 1;        // 已批准

    /**
     * id=true makes the id supplied with the record the primary key instead of a generated one.
     */
    @DatabaseField(id=true)
    public Integer id;

    @JSONField(name="user_id")
    @DatabaseField
    public int userId;

    @DatabaseField
    public String title;

    @DatabaseField
    public String description;

    @DatabaseField
    public int count;

    @DatabaseField
    public int status;

    @DatabaseField
    public long timestamp;

    @JSONField(name="update_timestamp")
    @DatabaseField
    public long updateTimestamp;

    @DatabaseField
    public String url;

    @JSONField(name="comment_count")
    public int commentCount;

    @DatabaseField
    public int category;

    @DatabaseField
    public int featured;    // 是否置顶（精华）

    @DatabaseField
    public Date featuredTime;// 置顶时间

    @DatabaseField
    public int featuredUserId;// 置顶批准人

    @DatabaseField
    public long stick;      // 是否推荐

    @DatabaseField
    public Date stickExpireTime;// 推荐过期时间

    @DatabaseField
    public int stickUserId;     // 推荐批准人


    public Album() {
        featured = 0;
        stick = 0;
    }

    /**
     * Leaves out category and the featured and stick fields.
     */
    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", userId=" + userId +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                ", count=" + count +
                ", status=" + status +
                ", timestamp=" + timestamp +
                ", updateTimestamp=" + updateTimestamp +
                ", url='" + url + '\'' +
                ", commentCount=" + commentCount +
                '}';
    }
}
