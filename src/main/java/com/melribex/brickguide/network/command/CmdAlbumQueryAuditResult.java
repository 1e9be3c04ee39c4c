/*
 * Looks up the audit record for one image by posting its image id with the common request fields
 * to the audit-result URL. The reply is parsed into a ResponseData that wraps the nested Data
 * class, which holds the record's fields. A parse failure or transport failure calls
 * onFailed(-998), a server code other than 1 calls onFailed with that code, and code 1 hands the
 * Data object to onDone.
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

public class CmdAlbumQueryAuditResult extends CmdBase {
    public static final String TAG = "CmdAlbumQueryUser";

    public static void post(final NetCmdBasicParams basicParams,
                            int imageId,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        ps.add(nv("image_id", imageId));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAuditResult(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // JSON 解析
                        ResponseData<Data> responseData = null;
                        try {
                            // The anonymous TypeReference preserves the generic argument, so the
                            // nested data object is bound to Data rather than left as a map.
                            responseData = JSON.parseObject(response,
                                    new TypeReference<ResponseData<Data>>(){});
                        } catch (Exception ignored) {

                        }

                        if (responseData == null) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998);
                            }
                            return;
                        }

                        if (responseData.code != 1) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(responseData.code);
                            }
                            return;
                        }

                        // There is no null check on data here, so onDone receives whatever the
                        // parse produced for that field. That is null when a code-1 reply carries
                        // no data.
                        if (onPostedListener != null) {
                            onPostedListener.onDone(responseData.data);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        if (onPostedListener != null) {
                            onPostedListener.onFailed(-998);
                        }
                    }
                });
    }

    public interface OnPostDoneListener {
        void onDone(Data result);
        void onFailed(int errorCode);
    }

    /**
     * fastjson binds reply keys to these public fields by name, so renaming a field stops that key
     * from being filled. raw_result and message are kept as plain strings and are not parsed
     * further.
     */
    public static class Data {
        public int id;
        public int image_id;
        public int status;
        public int audit_type;
        public int audit_user_id;
        public String raw_result;
        public String message;
        public long timestamp;
    }
}
