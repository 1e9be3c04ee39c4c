/*
 * Sends a delete-all request for the peer given by peerId and reports the result to two optional
 * listeners. The common pairs from initRequestData gain peer_id and go to the messageDeleteAll URL
 * through NetCmdExecutor.postAsync. A ResponseOnly reply with code 1 fires
 * onSubmitDoneListener.onDone(). Any other code goes to CmdBase.doPostFailed with the server's
 * code and message, and a parse error, null body or transport failure goes there with -998 and an
 * empty message.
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

public class CmdMessageDeleteAll extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, long peerId, final OnSubmitDoneListener onSubmitDoneListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("peer_id", peerId));
        NetCmdExecutor.postAsync(UrlGenerator.messageDeleteAll(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponseOnly responseBody = null;
                try {
                    // Any exception from fastjson is printed, reported as -998 and ends the
                    // callback, so no partly parsed body is ever inspected.
                    responseBody = JSON.parseObject(resultString, ResponseOnly.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    CmdBase.doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (responseBody == null) {
                    CmdBase.doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (responseBody.code == 1) {
                    if (onSubmitDoneListener != null) {
                        onSubmitDoneListener.onDone();
                    }
                } else {
                    // Non-success replies keep the server's code and message, letting callers tell
                    // them apart from the local -998 reports.
                    CmdBase.doPostFailed(onPostFailedListener, responseBody.code, responseBody.message);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // statusCode and error are not passed on; the listener sees only -998.
                if (onPostFailedListener != null) {
                    CmdBase.doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
