/*
 * Envelope whose data is a plain list of T; result_code maps to code.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ResponseList<T> {
    @JSONField(name = "result_code")
    public int code = 0;
    public String message;
    public List<T> data;
}
