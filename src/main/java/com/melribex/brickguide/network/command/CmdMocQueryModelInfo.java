/*
 * Posts a model id to the server asynchronously and turns the JSON reply into a ResponseData
 * wrapper whose payload bundles one ModelInfo with its image and part-quantity lists. post builds
 * the request list from the shared basic params, appends model_id and hands the list to
 * NetCmdExecutor. The anonymous handler then routes the outcome to one listener. A parse
 * exception, a null parse result or a transport failure reports -998, and a reply whose code is
 * not 1 reports the server's code and message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.PartQuantity;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMocQueryModelInfo extends CmdBase{
    public static final String TAG = "CmdMocQueryModelInfo";

    /**
     * Payload matched by key against the reply's data object; fastjson leaves a field null when
     * the reply lacks that key.
     */
    public static class Data {
        public ModelInfo info;
        public List<ModelImage> images;
        public List<PartQuantity> parts;
    }

    public static void post(NetCmdBasicParams params, int modelId, OnQueryDoneListener<ResponseData<Data>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("model_id", modelId));
        NetCmdExecutor.postAsync(UrlGenerator.mocQueryModelInfo(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponseData<Data> respData = null;
                try {
                    // The anonymous TypeReference subclass keeps the generic argument at runtime,
                    // so data is built as Data rather than a plain JSON map.
                    respData = JSON.parseObject(stringData, new TypeReference<ResponseData<Data>>() {});
                } catch (Exception e) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, e.getMessage());
                    }
                    return;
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
                } else if (onPostedListener != null) {
                    onPostedListener.onDone(respData);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }

}
