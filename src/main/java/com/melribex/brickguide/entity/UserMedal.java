/*
 * A row of the UserMedal table, cached through ORMLite and filled from JSON by fastjson, with each
 * mapped field carrying both a column and a JSON key. The id is the table's primary key and has no
 * JSON mapping, so it isn't filled from JSON.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

/**
 * 缓存用户勋章信息。
 */
@DatabaseTable(tableName = "UserMedal")
public class UserMedal {

    public static final int NONE    = 0;

    public static final int AWARDED = 1;

    public static final int REVOKED = 2;

    public static final int IGNORED = 3;

    @DatabaseField(id = true)
    public Long    id;

    @JSONField(name = "user_id")
    @DatabaseField
    public int     userId;

    @JSONField(name = "medal_code")
    @DatabaseField
    public String  medalCode;

    @JSONField(name = "award_time")
    @DatabaseField
    public Date    awardTime;

    @JSONField(name = "award_user_id")
    @DatabaseField
    public int     awardUserId;

    @JSONField(name = "award_desc")
    @DatabaseField
    public String  awardDesc;

    /**
     * Holds one of NONE, AWARDED, REVOKED or IGNORED. A JSON object without a status key leaves 0,
     * which reads as NONE.
     */
    @JSONField(name = "status")
    @DatabaseField
    public int     status;

    @JSONField(name = "revoke_time")
    @DatabaseField
    public Date    revokeTime;

    /**
     * Capitalized unlike the other fields. Its JSON key comes from the annotation, while its
     * column takes the field name as written.
     */
    @JSONField(name = "revoke_user_id")
    @DatabaseField
    public int     RevokeUserId;

    @JSONField(name = "revoke_desc")
    @DatabaseField
    public String  revokeDesc;
}
