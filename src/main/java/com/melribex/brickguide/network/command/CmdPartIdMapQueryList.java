/*
 * Fetches one page of PartIdMap records for a timestamp and page number and hands the page's Data
 * block to the caller. post appends timestamp then page to the base request and posts it
 * asynchronously. The handler parses the reply into a ResponsePageList<PartIdMap>. A printed parse
 * exception or a null result reports -998 through the inherited doPostFailed, a code other than 1
 * reports the server's code and message, and a transport failure reports -998. A successful
 * reply's data is passed on without a null check.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.PartIdMap;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdPartIdMapQueryList extends CmdBase {

    public static void post(NetCmdBasicParams params, long timestamp, int page,
                            OnQueryDoneListener<ResponsePageList.Data<PartIdMap>> onPostedListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("timestamp", timestamp));
        reqData.add(nv("page", page));
        NetCmdExecutor.postAsync(UrlGenerator.queryPartIdMaps(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponsePageList<PartIdMap> respData = null;
                try {
                    // The TypeReference subclass carries PartIdMap as the item type through to
                    // fastjson.
                    respData = JSON.parseObject(stringData, new TypeReference<ResponsePageList<PartIdMap>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }


                if (respData == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                // Only code 1 passes; for example a code of 2 is forwarded as 2 with the server
                // message.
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
