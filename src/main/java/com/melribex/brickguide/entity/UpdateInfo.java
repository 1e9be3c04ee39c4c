/*
 * Describes the latest app release; toString prints every field, with string fields in single
 * quotes.
 */
package com.melribex.brickguide.entity;

public class UpdateInfo {
    /**
     * Defaults to 0, while the string fields default to null.
     */
    public int versionCode = 0;//最新app版本
    public String versionName; //最新app版本名
    public String content; //更新信息内容
    public String date; //发布时间
    public long updateSize; //更新大小
    public String url; //app下载地址

    @Override
    public String toString() {
        return "UpdateInfo{" +
                "versionCode=" + versionCode +
                ", versionName='" + versionName + '\'' +
                ", content='" + content + '\'' +
                ", date='" + date + '\'' +
                ", updateSize=" + updateSize +
                ", url='" + url + '\'' +
                '}';
    }
}
