/*
 * Plain holder for the user, session, language and app version values sent with requests.
 */
package com.melribex.brickguide.network;

public class NetCmdBasicParams {
    public int userId;
    public String sessionId;
    public String language;
    public String appVerName;
    public int appVerCode;
}
