package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

import org.json.JSONObject;

/**
 * One user comment with its rating on a model or a set. Filled by fastjson (comment queries) or
 * by loadFromJson (older screens), both from the keys id, user_id, nickname, email, avatar_link,
 * rating, comment and time.
 */
public class ModelComment {
    public int id;
    @JSONField(name = "user_id")
    public int userId;
    public String nickname = "";
    public String email = "";
    @JSONField(name = "avatar_link")
    public String avatarLink = "";
    public float rating;
    public String comment = "";
    /**
     * Seconds since the epoch.
     */
    public long time;

    public int getId() {
        return id;
    }

    public int getUserId() {
        return userId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarLink() {
        return avatarLink;
    }

    public float getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public long getTime() {
        return time;
    }

    /**
     * Reads the comment from one entry of a "comments" array. Missing keys leave 0 or an empty
     * string, so an entry without an id keeps id 0.
     */
    public void loadFromJson(JSONObject json) {
        id = json.optInt("id");
        userId = json.optInt("user_id");
        nickname = json.optString("nickname");
        email = json.optString("email");
        avatarLink = json.optString("avatar_link");
        rating = (float) json.optDouble("rating", 0);
        comment = json.optString("comment");
        time = json.optLong("time");
    }
}
