/*
 * Loads the comments written by one user and hands the list to a listener. post sends the user id
 * under the key user_id, parses the reply as ResponseList<Comment> rather than a paged response,
 * and on success passes only the inner data list. Parse failures, a null result and transport
 * failures report -998, and any server code other than 1 is passed on as it is.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Comment;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdCommentQueryUser extends CmdBase{
    public interface OnPostDoneListener {
        void onDone(List<Comment> result);
        void onFailed(int code);
    }

    /**
     * ownerId goes out under the key user_id, and no page parameter is added, so the request holds
     * only the common fields and this id.
     */
    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            int ownerId,
                            final OnPostDoneListener onPostedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("user_id", ownerId));

        NetCmdExecutor.postAsync(UrlGenerator.commentQueryUser(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseList<Comment> data;
                try {
                    // The TypeReference tells fastjson to build Comment elements inside the list
                    // wrapper.
                    data = JSON.parseObject(content, new TypeReference<ResponseList<Comment>>(){});
                }catch (Exception e) {
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                if (data == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                // Only code 1 is success; any other code goes to onFailed unchanged.
                if (data.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(data.code);
                    }
                    return;
                }

                if (onPostedListener != null) {
                    // Only the inner list reaches the listener; the wrapper's code and other
                    // fields stay here.
                    onPostedListener.onDone(data.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostedListener != null) {
                    onPostedListener.onFailed(-998);
                }
            }
        });
    }
}
