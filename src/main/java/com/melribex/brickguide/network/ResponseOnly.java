/*
 * Envelope with only result_code and message, no data.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;

public class ResponseOnly {
    @JSONField(name = "result_code")
    public int code;
    public String message;
}
