/*
 * Image in an album as fastjson reads it from JSON, plus three fields that JSONField(serialize =
 * false) keeps on the device and out of JSON output. It has no ORMLite annotations, so this class
 * is not stored as a table.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class AlbumImage implements Serializable {
    /**
     * Codes 0 to 3 for the status field; nothing here enforces that range.
     */
    public final static int SUBMITTED = 0;
    public final static int APPROVED = 1;
    public final static int REJECTED = 2;
    public final static int PENDING = 3;


    public int id;
    @JSONField(name="user_id")
    public int userId;
    @JSONField(name="album_id")
    public int albumId;
    public long timestamp;
    public int width;
    public int height;
    public int status;
    public String url;
    public int size;
    public String md5;
    public String filename;

    // A local image may have no url
    @JSONField(serialize = false)
    public String localPath;
    /**
     * Like localPath, these two timestamps are excluded from serialized JSON.
     */
    @JSONField(serialize = false)
    public long uploadTimestamp;
    @JSONField(serialize = false)
    public long checkTimestamp;

    /**
     * Omits width, height, filename and localPath.
     */
    @Override
    public String toString() {
        return "AlbumImage{" +
                "id=" + id +
                ", userId=" + userId +
                ", albumId=" + albumId +
                ", timestamp=" + timestamp +
                ", status=" + status +
                ", url='" + url + '\'' +
                ", size=" + size +
                ", md5='" + md5 + '\'' +
                ", uploadTimestamp=" + uploadTimestamp +
                ", checkTimestamp=" + checkTimestamp +
                '}';
    }
}
