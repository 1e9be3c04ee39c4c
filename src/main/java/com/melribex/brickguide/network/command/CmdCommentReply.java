/*
 * Posts a reply to a comment and returns the created reply through generic listeners. Unlike the
 * comment commands that declare their own listener interfaces, this one splits the outcome between
 * OnQueryDoneListener<Data> for success and OnPostFailedListener for failure. Every failure path
 * goes through CmdBase.doPostFailed with a code and a message. Local failures use -998, and a
 * server rejection passes on its own code and message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.CommentReply;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

// 回复评论
public class CmdCommentReply extends CmdBase {
    /**
     * Success payload; reply holds the reply object that the server returns.
     */
    public static class Data {
        public CommentReply reply;
    }

    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            final int commentId,
                            final int destUserId,
                            final String content,
                            final OnQueryDoneListener<Data> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("comment_id", commentId));
        // The destUserId argument is sent under the key src_user_id.
        params.add(nv("src_user_id", destUserId));
        params.add(nv("content", content));

        NetCmdExecutor.postAsync(UrlGenerator.commentReply(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseData<Data> data;
                try {
                    // The TypeReference lets fastjson build Data inside the generic ResponseData.
                    data = JSON.parseObject(content, new TypeReference<ResponseData<Data>>(){});
                }catch (Exception e) {
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (data == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                // Non-1 codes pass on both the server's code and its message, so the failure
                // listener can show the server's own text.
                if (data.code != 1) {
                    doPostFailed(onPostFailedListener, data.code, data.message);
                    return;
                }

                // The success listener is optional; when present it gets data.data as parsed.
                if (onPostedListener != null) {
                    onPostedListener.onDone(data.data);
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
