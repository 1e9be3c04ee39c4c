/*
 * Sends a like or dislike action on an item to the server and reports the outcome through a
 * callback. post takes the common request parameters from initRequestData, adds the item, action
 * and device fields, and hands them to NetCmdExecutor.postAsync. The anonymous handler parses the
 * JSON body into ResponseData<Data> and checks, in order, for a parse error, a null result, a
 * server code other than 1 and a missing payload; only after all of these pass is onDone called.
 * Local failures report -998, while a server rejection passes on the server's own code.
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

// 点赞
public class CmdCommentLike extends CmdBase {
    /**
     * post does not check action against these constants; whatever int the caller passes is sent
     * as it is.
     */
    public static final int LIKE = 1;
    public static final int DISLIKE = 2;

    /**
     * Payload of a successful reply; the JSONField names map the server's snake_case keys onto
     * these fields, while like is matched under its own name.
     */
    public static class Data {
        @JSONField(name = "item_id")
        public int itemId;

        @JSONField(name = "item_type")
        public String itemType;

        public int like;

        @JSONField(name = "point_change")
        public PointChange pointChange;
    }

    /**
     * Each response path below ends in a single call to one of these methods, and only when the
     * listener is not null.
     */
    public interface OnPostDoneListener {
        void onDone(Data data);
        void onFailed(int code);
    }


    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            final String itemType,
                            final int itemId, int action,
                            final String deviceId,
                            final String deviceType,
                            final OnPostDoneListener onPostedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("item_id", itemId));
        params.add(nv("item_type", itemType));
        params.add(nv("action", action));
        params.add(nv("device_id", deviceId));
        params.add(nv("device_type", deviceType));

        NetCmdExecutor.postAsync(UrlGenerator.commentLike(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseData<Data> data;
                try {
                    // The anonymous TypeReference subclass keeps the generic argument, so fastjson
                    // builds a Data object inside ResponseData instead of a generic map.
                    data = JSON.parseObject(content, new TypeReference<ResponseData<Data>>(){});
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

                // Only code 1 counts as success; any other code, for example 5, reaches onFailed
                // as 5 unchanged.
                if (data.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(data.code);
                    }
                    return;
                }

                // Checked after the code, so a success reply without a data object ends in
                // onFailed(-998) rather than passing null to onDone.
                if (data.data == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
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
                    onPostedListener.onFailed(-998);
                }
            }
        });
    }
}
