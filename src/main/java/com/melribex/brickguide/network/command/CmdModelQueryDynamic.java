/*
 * Fetches a list of DynamicData for a caller-supplied timestamp and hands the parsed list to the
 * caller. post appends the timestamp to the base request and posts it asynchronously, and the
 * handler parses the reply into a ResponseList. Every failure goes through the inherited
 * doPostFailed. A parse exception, after its stack trace is printed, or a null result yields -998,
 * a code other than 1 yields the server's code and message, and a transport failure yields -998.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdModelQueryDynamic extends CmdBase{

    public static void post(NetCmdBasicParams params, long timestamp, OnQueryDoneListener<List<DynamicData>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("timestamp", timestamp));
        NetCmdExecutor.postAsync(UrlGenerator.modelQueryDynamic(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponseList<DynamicData> respData = null;
                try {
                     respData = JSON.parseObject(stringData, new TypeReference<ResponseList<DynamicData>>() {});
                }
                catch(Exception e) {
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }


                if (respData == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                // Any code but 1 stops here; for instance a code of 0 forwards 0 and the server
                // message.
                if (respData.code != 1) {
                    doPostFailed(onPostFailedListener, respData.code, respData.message);
                    return;
                }

                // data is passed without a null check, so a successful reply lacking a list
                // reaches the caller as null.
                if (onPostedListener != null) {
                    onPostedListener.onDone(respData.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }

}
