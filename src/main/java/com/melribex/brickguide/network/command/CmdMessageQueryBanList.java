/*
 * Requests the ban list and passes the returned users to a query listener, with failures going to
 * a separate listener. Only the common pairs from initRequestData are posted to the
 * messageQueryBanList URL, with no extra fields. The reply is parsed as ResponseList<UserIndex>. A
 * reply reaches onPostedListener only when its code is 1 and its data is present. Every other
 * outcome goes to onPostFailedListener, called directly and guarded by a null check.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.UserIndex;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMessageQueryBanList extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, final OnQueryDoneListener<List<UserIndex>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);

        NetCmdExecutor.postAsync(UrlGenerator.messageQueryBanList(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponseList responseBody = null;
                try {
                    // The catch block is empty, so a parse exception neither prints nor reports on
                    // its own. It leaves responseBody null, and the next check reports -998 with
                    // an empty message.
                    responseBody = JSON.parseObject(resultString, new TypeReference<ResponseList<UserIndex>>(){});
                } catch(Exception e) {
                }

                if(responseBody == null) {
                    if(onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if(responseBody.code != 1) {
                    if(onPostFailedListener != null) {
                        onPostFailedListener.onFailed(responseBody.code, responseBody.message);
                    }
                } else {
                    // Even with code 1, a reply without data counts as a failure and is reported
                    // as -998 with the server's message. So onDone only ever receives a non-null
                    // list.
                    if(responseBody.data == null) {
                        if(onPostFailedListener != null) {
                            onPostFailedListener.onFailed(-998, responseBody.message);
                        }
                    } else {
                        if(onPostedListener != null) {
                            onPostedListener.onDone(responseBody.data);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if(onPostFailedListener != null) {
                    // Transport failures here pass on the real statusCode and the error's message,
                    // or an empty string when error is null. This differs from the parse-side
                    // failures, which use -998.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }
}
