/*
 * Requests one page of medals from the server and delivers the page's data object to a
 * caller-supplied listener. The request pairs start from initRequestData(basicParams) and gain
 * timestamp and page before NetCmdExecutor.postAsync sends them to the queryMedals URL. The
 * handler parses the reply as ResponsePageList<Medal>. A reply whose code is 1 goes to
 * onPostedListener. Any other code, an unparsable body or a transport failure goes to
 * onPostFailedListener through CmdBase.doPostFailed.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Medal;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMedalQueryList extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, long timestamp, int page, final OnQueryDoneListener<ResponsePageList.Data<Medal>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        // Starts from the common request pairs built from basicParams, then appends this query's
        // own fields.
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("timestamp", timestamp));
        pairs.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.queryMedals(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponsePageList responseBody = null;
                try {
                    // The anonymous TypeReference keeps the Medal element type so fastjson builds
                    // Medal objects inside data. A parse exception is only printed and leaves
                    // responseBody null, which the next check turns into a -998 report.
                    responseBody = JSON.parseObject(resultString, new TypeReference<ResponsePageList<Medal>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (responseBody == null) {
                    CmdBase.doPostFailed(onPostFailedListener, -998, "");
                    return;
                }
                if (responseBody.code == 1) {
                    if (onPostedListener != null) {
                        // Only the data part of the reply is handed on, not the code and message
                        // around it.
                        onPostedListener.onDone(responseBody.data);
                    }
                } else {
                    CmdBase.doPostFailed(onPostFailedListener, responseBody.code, responseBody.message);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // statusCode and error are dropped, so every transport failure reaches the
                    // listener as the same -998 with an empty message.
                    CmdBase.doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
