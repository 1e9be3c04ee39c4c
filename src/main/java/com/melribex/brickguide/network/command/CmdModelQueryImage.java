/*
 * Asks the server for the images of one model and hands them to the caller as a List<ModelImage>.
 * post appends model_id and a fixed timestamp to the base request and posts it asynchronously. The
 * handler reports a failure for a null parse result, a code other than 1 or a missing data list,
 * and calls the success listener only with a non-null list. A parse exception is swallowed and
 * falls into the null case as -998, while a transport failure passes its HTTP status and error
 * message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdModelQueryImage extends CmdBase{

    public static void post(NetCmdBasicParams params, int modelId, OnQueryDoneListener<List<ModelImage>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("model_id", modelId));
        // The timestamp is not a parameter of post, so every call sends the same value whatever
        // the caller holds.
        reqData.add(nv("timestamp", 0)); //使用0作为参照时间戳
        NetCmdExecutor.postAsync(UrlGenerator.modelQueryImage(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponseList<ModelImage> respData = null;
                try {
                    respData = JSON.parseObject(stringData, new TypeReference<ResponseList<ModelImage>>() {});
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
                    // A null error gives an empty message instead of a dereference.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }

}
