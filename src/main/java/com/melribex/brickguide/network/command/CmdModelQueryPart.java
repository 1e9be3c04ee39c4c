/*
 * Requests the part list of one model and delivers it as a List<BrickQuantity>. post appends
 * model_id to the base request and posts it asynchronously. The handler checks, in order, for a
 * null parse result, a code other than 1 and a missing data list, reporting -998, the server code,
 * or -998 with the server message respectively. Only a non-null list reaches the success listener.
 * A parse exception is swallowed, leaving respData null so it takes the -998 path, and transport
 * failures pass the real status and error message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdModelQueryPart extends CmdBase{

    public static void post(NetCmdBasicParams params, int modelId, OnQueryDoneListener<List<BrickQuantity>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("model_id", modelId));
        NetCmdExecutor.postAsync(UrlGenerator.modelQueryPart(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponseList<BrickQuantity> respData = null;
                try {
                     // TypeReference keeps BrickQuantity as the element type, so list items are
                     // typed objects rather than JSON maps.
                     respData = JSON.parseObject(stringData, new TypeReference<ResponseList<BrickQuantity>>() {});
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
                    // A null error gives an empty message, and the HTTP status is passed through
                    // unchanged.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }

}
