/*
 * Holds the fields of an upload response, mapped by fastjson. The @JSONField names carry JSON keys
 * that differ from the Java field names, such as the hyphenated image-width and file_size. A key
 * that is absent leaves its field at 0 or null.
 */
package com.melribex.brickguide.entity;

import com.alibaba.fastjson.annotation.JSONField;

public class UpyunResponse {

    @JSONField(name = "code")
    public int code;

    @JSONField(name = "message")
    public String  message;

    @JSONField(name = "url")
    public String  url;

    @JSONField(name = "image-width")
    public int     imageWidth;

    @JSONField(name = "image-height")
    public int     imageHeight;

    @JSONField(name = "image-frames")
    public int     imageFrames;

    @JSONField(name = "image-type")
    public String  imageType;

    @JSONField(name = "file_size")
    public int     fileSize;

    @JSONField(name = "time")
    public int     time;

    @JSONField(name = "mimetype")
    public String mimeType;

    public UpyunResponse() {
    }

}
