/*
 * Requests one page of a model's comments and turns the reply into a ResponsePageInfoList holding
 * the comment items plus a summary Info with a rating and a rate count. post appends model_id and
 * page to the base request and posts it asynchronously. The handler checks, in order, for a null
 * result, a code other than 1 and a missing data block, and only then passes data to the success
 * listener. A parse exception is swallowed and leaves respData null, so it is reported as -998
 * just like an empty reply.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.entity.ModelComment;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageInfoList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdModelQueryComment extends CmdBase{
    private static final String TAG = "CmdModelQueryComment";

    /**
     * Summary block that fills the second generic slot of ResponsePageInfoList, next to the
     * comment items.
     */
    public static class Info {
        public float rating;
        /**
         * The JSON key uses an underscore while the field does not, so the mapping is named
         * explicitly.
         */
        @JSONField(name = "rate_times")
        public int rateTimes;
    }

    public static void post(NetCmdBasicParams params, int modelId,
                            int page, OnQueryDoneListener<ResponsePageInfoList.Data<ModelComment, Info>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("model_id", modelId));
        reqData.add(nv("page", page));
        NetCmdExecutor.postAsync(UrlGenerator.modelQueryComment2(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponsePageInfoList<ModelComment, Info> respData = null;
                try {
                    respData = JSON.parseObject(stringData, new TypeReference<ResponsePageInfoList<ModelComment, Info>>() {});
                } catch (Exception e) {
                }

                if (respData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                        return;
                    }
                } else if (respData.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(respData.code, respData.message);
                        return;
                    }
                } else if (respData.data == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, respData.message);
                        return;
                    }
                } else if (onPostedListener != null) {
                    onPostedListener.onDone(respData.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // Unlike the other handlers that report -998, this one passes the real HTTP
                    // status; a null error yields an empty message.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }

}
