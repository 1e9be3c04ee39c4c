/*
 * Deletes a reply by its id and reports only whether the server accepted the request. post sends
 * reply_id with the common parameters and parses the body as ResponseOnly, which carries a code
 * and a message but no payload. On code 1, OnSubmitDoneListener.onDone is called with no
 * arguments. All other outcomes go through CmdBase.doPostFailed: -998 for parse, null or transport
 * failures, and the server's code and message for a rejection.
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

// 删除评论的回复
public class CmdCommentReplyDel extends CmdBase {
    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            final int replyId,
                            final OnSubmitDoneListener onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("reply_id", replyId));

        NetCmdExecutor.postAsync(UrlGenerator.commentReplyDel(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseOnly data;
                try {
                    // A plain Class works here because ResponseOnly has no generic payload to
                    // resolve, unlike the TypeReference used by the other commands.
                    data = JSON.parseObject(content, ResponseOnly.class);
                }catch (Exception e) {
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (data == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (data.code != 1) {
                    // The server's code and message are both passed on, so the failure listener
                    // sees why the delete was refused.
                    doPostFailed(onPostFailedListener, data.code, data.message);
                    return;
                }

                if (onPostedListener != null) {
                    // onDone carries no data; the caller has to remember which reply it asked to
                    // delete.
                    onPostedListener.onDone();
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
