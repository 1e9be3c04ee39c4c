/*
 * Fetches one page of ModelInfo records for a timestamp and page number and hands the page's Data
 * block to the caller. post appends timestamp then page to the base request and posts it
 * asynchronously. The handler parses the reply into a ResponsePageList. A parse exception, which
 * is printed, or a null result reports -998 through doPostFailed, a code other than 1 reports the
 * server's code and message, and a transport failure reports -998. Otherwise data is delivered as
 * is, even when null.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdModelQueryList extends CmdBase{

    public static void post(NetCmdBasicParams params, long timestamp, int page, OnQueryDoneListener<ResponsePageList.Data<ModelInfo>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        // timestamp and page travel together, so a caller paging through results keeps the
        // timestamp fixed and changes page.
        reqData.add(nv("timestamp", timestamp));
        reqData.add(nv("page", page));
        NetCmdExecutor.postAsync(UrlGenerator.queryModelList(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponsePageList<ModelInfo> respData = null;
                try {
                    respData = JSON.parseObject(stringData, new TypeReference<ResponsePageList<ModelInfo>>() {});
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

                // A code of 1 is the only success value; any other code is forwarded unchanged.
                if (respData.code != 1) {
                    doPostFailed(onPostFailedListener, respData.code, respData.message);
                    return;
                }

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
