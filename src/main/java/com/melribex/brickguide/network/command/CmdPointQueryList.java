/*
 * Fetches one page of point transactions. The request is the common fields plus a page number,
 * posted asynchronously to UrlGenerator.pointQueryList. The reply is parsed as
 * ResponsePageList<PointTransaction>, and its data object is handed to the done listener as is.
 * Parse errors, null results and codes other than 1 go through doPostFailed, and transport
 * failures all collapse to -998.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.PointTransaction;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

/**
 * 查询积分列表的命令.
 */
public class CmdPointQueryList extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, int page,
                            final OnQueryDoneListener<ResponsePageList.Data<PointTransaction>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> data = initRequestData(basicParams);

        // The page number is sent exactly as given. No range check happens here, so 0 or a
        // negative value reaches the server unchanged.
        data.add(nv("page", page));

        String queryUrl = UrlGenerator.pointQueryList();

        NetCmdExecutor.postAsync(queryUrl, data, new NetCmdResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {

                ResponsePageList<PointTransaction> responseData = null;

                try {
                    // The whole page envelope is parsed at once. Only its code, message and data
                    // fields are read below.
                    responseData = JSON.parseObject(content, new TypeReference<ResponsePageList<PointTransaction>>(){});

                } catch (Exception ex) {

                    ex.printStackTrace();

                    // An exception in parsing is logged, reported once as -998 with an empty
                    // message, and ends the handler.
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (responseData == null) {
                    doPostFailed(onPostFailedListener, -998, "");

                } else if (responseData.code != 1) {
                    // Any code other than 1 becomes a failure carrying the server's code and
                    // message.
                    doPostFailed(onPostFailedListener, responseData.code, responseData.message);

                } else {
                    if (onPostedListener != null) {
                        // data is not checked for null, so a code-1 reply without a data object
                        // calls onDone(null).
                        onPostedListener.onDone(responseData.data);
                    }
                }
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                if (onPostFailedListener != null) {
                    // Transport failures report -998 regardless of the executor's code i or the
                    // throwable.
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
