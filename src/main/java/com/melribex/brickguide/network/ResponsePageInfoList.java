/*
 * Paged envelope: data carries INFO, a page of T items and paging fields.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ResponsePageInfoList<T, INFO> {
    @JSONField(name = "result_code")
    public int code = 0;
    public String message;
    public Data<T, INFO> data;

    public static class Data<T, INFO> {
        public INFO info;
        public List<T> list;
        /**
         * Defaults show absent keys: total stays -1, page 0, hasMore false.
         */
        public int total = -1;
        public int page = 0;
        @JSONField(name = "has_more")
        public boolean hasMore = false;
    }
}
