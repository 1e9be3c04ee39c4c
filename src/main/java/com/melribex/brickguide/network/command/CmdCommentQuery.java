/*
 * Fetches one page of comments for an item and delivers the parsed page through a listener. post
 * adds the item type, item id and page number to the common parameters and posts them
 * asynchronously. The handler parses the body into ResponsePageList<Comment> and, unlike the like
 * command, passes the whole wrapper to onDone instead of only its data. Parse failures, a null
 * result and transport failures all report -998, and a server code other than 1 is passed on
 * unchanged.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Comment;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

// 拉取评论列表
public class CmdCommentQuery extends CmdBase {
    /**
     * onDone gets the full parsed response, so the caller reads the list and any other fields from
     * the wrapper itself.
     */
    public interface OnPostDoneListener {
        void onDone(ResponsePageList<Comment> result);
        void onFailed(int code);
    }

    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            String itemType,
                            int itemId,
                            int page,
                            final OnPostDoneListener onPostedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("item_type", itemType));
        params.add(nv("item_id", itemId));
        params.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.commentQuery(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<Comment> data;
                try {
                    // Without the anonymous TypeReference, fastjson could not tell that the list
                    // elements are Comment objects.
                    data = JSON.parseObject(content, new TypeReference<ResponsePageList<Comment>>(){});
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

                // Only code 1 is success; after it, the wrapper goes to onDone exactly as parsed,
                // with no further check on its contents.
                if (data.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(data.code);
                    }
                    return;
                }

                if (onPostedListener != null) {
                    onPostedListener.onDone(data);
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
