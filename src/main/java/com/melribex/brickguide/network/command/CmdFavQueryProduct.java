/*
 * Fetches, asynchronously, the subscribed items of type 2 for a given user and returns them to the
 * listener as ProductInfo entries. The request starts from initRequestData and adds item_type and
 * user_id, and postAsync then posts it to the same subscription query URL used for other item
 * types. In the handler, unreadable JSON, a null parse result and a network failure each end in
 * onFailed(-998). A non-1 server code is forwarded as is, and code 1 passes the list from data.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdFavQueryProduct extends CmdBase {
    public interface OnPostDoneListener {
        void onDone(List<ProductInfo> modelList);
        void onFailed(int code);
    }


    public static class Data {
        public int count;
    }

    public static void post(NetCmdBasicParams pb, int userId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        // Type 2 is what makes this call differ from its model and album counterparts, which send
        // other values to the same endpoint.
        nvList.add(nv("item_type", 2));
        nvList.add(nv("user_id", userId));

        NetCmdExecutor.postAsync(UrlGenerator.favQueryUserSubscribed(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponsePageList<ProductInfo> jrsp = null;
                try {
                    // The generic type is captured by the TypeReference subclass so each list
                    // element is deserialized as ProductInfo.
                    jrsp = JSON.parseObject(responseString, new TypeReference<ResponsePageList<ProductInfo>>() {});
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
                // Anything other than 1 is treated as a server-side refusal, and its code is
                // handed to onFailed unchanged.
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
