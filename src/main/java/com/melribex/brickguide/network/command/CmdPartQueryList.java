/*
 * Fetches one page of Brick records for a timestamp and page number and hands the page's Data
 * block to the caller. post appends timestamp then page to the base request and posts it
 * asynchronously. The handler parses the reply into a ResponsePageList<Brick>. A printed parse
 * exception or a null result reports -998 through doPostFailed, a code other than 1 reports the
 * server's code and message, and a transport failure also reports -998. Success passes data
 * unchanged, so a reply with code 1 and no data reaches the caller as null.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdPartQueryList extends CmdBase{

    public static void post(NetCmdBasicParams params, long timestamp, int page,
                            OnQueryDoneListener<ResponsePageList.Data<Brick>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        // The order of the appended pairs is timestamp then page, matching the other paged
        // queries.
        reqData.add(nv("timestamp", timestamp));
        reqData.add(nv("page", page));
        NetCmdExecutor.postAsync(UrlGenerator.queryParts(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponsePageList<Brick> respData = null;
                try {
                    respData = JSON.parseObject(stringData, new TypeReference<ResponsePageList<Brick>>() {});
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

                // Any code other than 1 ends the call here with the server's code and message.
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
