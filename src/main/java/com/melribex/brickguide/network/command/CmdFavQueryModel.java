/*
 * Asks the server, asynchronously, for one user's subscriptions of item type 1 and hands the
 * parsed ModelInfo list to the caller's listener. initRequestData supplies the shared fields, and
 * the item type and user id are appended before postAsync sends the request. A parse exception, a
 * null parse result or a transport failure all report -998 through onFailed. A server code other
 * than 1 is passed on unchanged, and code 1 delivers data.list.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdFavQueryModel extends CmdBase {
    /**
     * Each handler path below calls at most one of these methods, and only when a listener was
     * given.
     */
    public interface OnPostDoneListener {
        void onDone(List<ModelInfo> modelList);
        void onFailed(int code);
    }

    public static class Data {
        public int count;
    }

    public static void post(NetCmdBasicParams pb, int userId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        // The subscription query URL is shared with the other item types, so this fixed 1 alone
        // decides which list comes back here.
        nvList.add(nv("item_type", 1));
        nvList.add(nv("user_id", userId));

        NetCmdExecutor.postAsync(UrlGenerator.favQueryUserSubscribed(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponsePageList<ModelInfo> jrsp = null;
                try {
                    // The anonymous TypeReference keeps the generic argument, so fastjson builds
                    // ModelInfo elements instead of untyped JSON objects.
                    jrsp = JSON.parseObject(responseString, new TypeReference<ResponsePageList<ModelInfo>>() {});
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                if (jrsp == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }
                // Only 1 counts as success, so a reply with code 0 reaches onFailed(0).
                if (jrsp.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(jrsp.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(jrsp.data.list);
                    }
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
