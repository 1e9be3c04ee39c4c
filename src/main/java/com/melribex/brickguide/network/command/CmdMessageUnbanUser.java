/*
 * Asks the server to unban the user given by banUserId and reports plain success or failure to two
 * optional listeners. The common pairs from initRequestData gain ban_user_id and are posted to the
 * messageUnbanUser URL through NetCmdExecutor.postAsync. The reply is parsed as ResponseOnly, and
 * code 1 calls onPostedListener.onDone(). Every other outcome calls onPostFailedListener.onFailed
 * directly, guarded by a null check, instead of going through CmdBase.doPostFailed.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnSubmitDoneListener;
import com.melribex.brickguide.network.ResponseOnly;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMessageUnbanUser extends CmdBase {
    public static void post(NetCmdBasicParams basicParams, long banUserId, final OnSubmitDoneListener onPostedListener,
                               final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("ban_user_id", banUserId));

        NetCmdExecutor.postAsync(UrlGenerator.messageUnbanUser(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponseOnly responseBody = null;
                try {
                    // An exception is printed, reported as -998 and returns, so the branches below
                    // run only on a body fastjson returned, which may still be null.
                    responseBody = JSON.parseObject(resultString, ResponseOnly.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if(onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }

                if(responseBody == null) {
                    if(onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if(responseBody.code == 1) {
                    if(onPostedListener != null) {
                        onPostedListener.onDone();
                    }
                } else {
                    if(onPostFailedListener != null) {
                        // The listener gets -998 rather than responseBody.code, together with the
                        // server's message. So a refusal differs from a parse or transport failure
                        // only by its message text.
                        onPostFailedListener.onFailed(-998, responseBody.message);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if(onPostFailedListener != null) {
                    // Neither statusCode nor error reaches the listener; every transport failure
                    // is the same -998 with an empty message.
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }

    public static class Data {
        public long timestamp;
    }
}
