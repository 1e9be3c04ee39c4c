/*
 * Adds a user id, app name and version, device details, and an email and mobile contact to the
 * Feedback fields it inherits.
 */
package com.melribex.brickguide.entity;

public class FeedbackExt extends Feedback {
    public long userId;

    public String appName;
    public String appVerName;
    public int appVer;

    public int devSdkVer;
    public String devUuid;
    public String devBrand;
    public String devModel;
    public String devOsName;
    public String devOsVer;

    public String email;
    public String mobile;
}
