/*
 * Reply under a Comment as fastjson maps it from JSON, carrying two user id and name pairs, one
 * under src_user_ keys and one under user_ keys, plus the reply text and time.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.Date;

public class CommentReply {
    public int id;
    @JSONField(name = "comment_id")
    public int comment_id;

    @JSONField(name = "src_user_id")
    public int srcUserId;
    @JSONField(name = "src_user_name")
    public String srcUserName;
    @JSONField(name = "user_id")
    public int userId;
    @JSONField(name = "user_name")
    public String userName;
    public String content;
    /**
     * Bound to the key replay_time exactly as spelled; fastjson converts its value to a Date.
     */
    @JSONField(name = "replay_time")
    public Date replyTime;
    @Override
    public String toString() {
        return "CommentReply{" +
                "id=" + id +
                ", comment_id=" + comment_id +
                ", srcUserId=" + srcUserId +
                ", srcUserName='" + srcUserName + '\'' +
                ", userId=" + userId +
                ", userName='" + userName + '\'' +
                ", content='" + content + '\'' +
                ", replyTime=" + replyTime +
                '}';
    }

}
