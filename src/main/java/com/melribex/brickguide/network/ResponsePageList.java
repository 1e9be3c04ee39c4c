/*
 * Paged list envelope whose data adds a long timestamp to the paging fields.
 */
package com.melribex.brickguide.network;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class ResponsePageList<T> {
    @JSONField(name = "result_code")
    public int code = 0;
    public String message;
    public Data<T> data;

    public static class Data<T> {
        public List<T> list;
        /**
         * Stays -1 when the JSON omits total, telling it apart from a real zero count.
         */
        public int total = -1;
        public int page = 0;
        @JSONField(name = "has_more")
        public boolean hasMore = false;
        public long timestamp;
    }
}
