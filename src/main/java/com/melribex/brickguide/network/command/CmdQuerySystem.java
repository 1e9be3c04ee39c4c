/*
 * Fetches the server's system configuration: several base URLs and a set of per-category
 * timestamps. The request carries only the shared parameters. Data and Timestamps are plain
 * deserialization targets whose public field names must equal the JSON keys. post parses a
 * ResponseData of Data and calls onDone only when code is 1 and data is non-null. Every failure
 * path reports an integer code to the same listener.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdQuerySystem extends CmdBase{

    public static final String TAG = "CmdQuerySystem";

    /**
     * This is the payload of a successful reply. Any key missing from the JSON leaves its field
     * null, and timestamps is null if the reply has no timestamps object.
     */
    public static class Data{
        public String base_url;
        public String image_base_url;
        public String brickshow_base_url;
        public Timestamps timestamps;
        public String download_base_url;
    }

    //上面的字段名一定不能改，涉及到json转换。
    public static class Timestamps{
        /**
         * Every timestamp starts at -1, so a key absent from the reply leaves -1 in that field
         * rather than 0.
         */
        public long part = -1L;

        public long design_id_map = -1L;
        public long part_id_map = -1L;
        public long color_map = -1L;

        public long theme = -1L;
        public long category = -1L;
        public long product_model = -1L;
        public long product = -1L;
        public long model = -1L;

        public long medal = -1L;
    }

    /**
     * onFailed receives the server's code when it differs from 1, and -998 for unparsed replies,
     * missing data or transport errors.
     */
    public interface OnPostDoneListener {
        void onDone(Data data);
        void onFailed(int errorCode);
    }

    public static void post(final NetCmdBasicParams params,
                             final OnPostDoneListener onPostedListener){
        // No command-specific pairs are added; the request is only the shared parameters.
        List<NameValuePair> pairs = initRequestData(params);
        NetCmdExecutor.postAsync(UrlGenerator.querySystem(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseData<Data> r = null;
                        try {
                            // A parse exception leaves r null, which the first branch reports as
                            // -998.
                            r = JSON.parseObject(responseString, new TypeReference<ResponseData<Data>>(){});
                        }catch(Exception e){
                            // handled below as a null response
                        }
                        if(r == null) {
                            if(onPostedListener != null) onPostedListener.onFailed(-998);
                        }else if(r.code != 1){
                            if(onPostedListener != null) onPostedListener.onFailed(r.code);
                        }else if(r.data == null){
                            if(onPostedListener != null) onPostedListener.onFailed(-998);
                        }else {
                            if(onPostedListener != null) onPostedListener.onDone(r.data);
                        }
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                        // The HTTP status and error are dropped; a transport failure looks the
                        // same as an unparsed reply.
                        if(onPostedListener != null) onPostedListener.onFailed(-998);
                    }
                });
    }
}
