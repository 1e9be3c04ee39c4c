/*
 * Single-payload response envelope; JSON result_code fills code.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;

public class ResponseData<T> {
    @JSONField(name = "result_code")
    public int code;
    public String message;
    public T data;
}
