/*
 * Envelope whose data holds one INFO object plus a list of T; result_code maps to code.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ResponseInfoList<T, INFO> {
    @JSONField(name = "result_code")
    public int code = 0;
    public String message;
    public Data<T, INFO> data;

    public static class Data<T, INFO> {
        public INFO info;
        public List<T> list;
    }
}
