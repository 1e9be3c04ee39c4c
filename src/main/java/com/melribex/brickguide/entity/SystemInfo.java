/*
 * A plain holder for four base URL strings, with no defaults or checks; each is null until set.
 */
package com.melribex.brickguide.entity;

public class SystemInfo {
    /**
     * BrickGuide服务器基地址
     */
    public String baseUrl;

    /**
     * 云存图像过程图像基地址
     */
    public String imageBaseUrl;


    /**
     * 下载基地址
     */
    public String downloadBaseUrl;


    /**
     * 拼搭秀基地址
     */
    public String brickshowBaseUrl;

}
