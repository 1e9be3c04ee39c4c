/*
 * Submits a rating and a text comment for an item and reports the server's reply through a single
 * listener. post adds the item, rating, comment and device fields to the common parameters and
 * posts them asynchronously. The handler parses ResponseData<Data> and checks, in order, for a
 * parse error, a null result, a code other than 1 and a missing payload before calling onDone.
 * Unlike the like command, onFailed also takes a message: the server's message on a rejection, and
 * null on local failures reported as -998.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.entity.PointChange;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

// 提交评论
public class CmdCommentSubmit extends CmdBase {
    /**
     * Success payload; the JSONField names map the item_id, item_type and point_change keys onto
     * these fields.
     */
    public static class Data {
        @JSONField(name = "item_id")
        public int itemId;

        @JSONField(name = "item_type")
        public String itemType;

        @JSONField(name = "point_change")
        public PointChange pointChange;
    }

    /**
     * Each response path ends in one of these calls when the listener is not null; message is null
     * for every -998 case.
     */
    public interface OnPostDoneListener {
        void onDone(Data data);
        void onFailed(int code, String message);
    }

    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            final String itemType,
                            final int itemId,
                            final float rating,
                            final String comment,
                            final String deviceId,
                            final String deviceType,
                            final OnPostDoneListener onPostedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("item_id", itemId));
        params.add(nv("item_type", itemType));
        // rating is a float and is added as it is; post does not check its range.
        params.add(nv("rating", rating));
        params.add(nv("comment", comment));
        params.add(nv("device_id", deviceId));
        params.add(nv("device_type", deviceType));

        NetCmdExecutor.postAsync(UrlGenerator.commentSubmit(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseData<Data> data;
                try {
                    data = JSON.parseObject(content, new TypeReference<ResponseData<Data>>(){});
                }catch (Exception e) {
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        // Local failures give a null message, so callers must allow for null
                        // before showing it.
                        onPostedListener.onFailed(-998, null);
                    }
                    return;
                }

                if (data == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998, null);
                    }
                    return;
                }

                // A rejection passes on the server's code and message together, for example
                // onFailed(4, text from the reply).
                if (data.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(data.code, data.message);
                    }
                    return;
                }

                // Checked after the code, so a success reply without a data object still ends in
                // onFailed(-998, null) rather than passing null to onDone.
                if (data.data == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998, null);
                    }
                    return;
                }

                if (onPostedListener != null) {
                    onPostedListener.onDone(data.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostedListener != null) {
                    onPostedListener.onFailed(-998, null);
                }
            }
        });
    }
}
