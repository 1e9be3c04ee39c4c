/*
 * Asks the server how many subscribers one item has, identified by item id and item type, and
 * returns the number through a listener. The request reuses the initRequestData fields plus
 * item_id and item_type and is posted asynchronously to the subscriber count URL. The reply is
 * parsed as ResponseData holding Data. Any parse exception, null result or transport failure
 * becomes onFailed(-998), a non-1 code is forwarded, and code 1 passes data.count to onDone.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdFavSubscribeCount extends CmdBase {
    public interface OnPostDoneListener {
        void onDone(int count);
        void onFailed(int code);
    }

    /**
     * Mirrors the data object of the count reply, where count is the value passed to onDone.
     */
    public static class Data {
        public int count;
    }

    public static void post(NetCmdBasicParams pb, int itemType, int itemId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        nvList.add(nv("item_id", itemId));
        nvList.add(nv("item_type", itemType));

        // The fields are the same as for subscribe and unsubscribe, and only the URL makes this a
        // count query.
        NetCmdExecutor.postAsync(UrlGenerator.favQueryItemSubscriberCount(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponseData<Data> jrsp = null;
                try {
                    jrsp = JSON.parseObject(responseString, new TypeReference<ResponseData<Data>>() {});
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

                // Code 1 is the one success value, so even a well-formed reply with another code
                // goes to onFailed.
                if (jrsp.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(jrsp.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(jrsp.data.count);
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
