/*
 * Subscribes the current user to one item, identified by item id and item type, through an
 * asynchronous post. Common request fields come from initRequestData, the two item fields are
 * appended, and the call goes to the subscribe URL. The JSON reply is parsed into a ResponseData
 * wrapper around Data. A parse exception, a null result and a transport failure each yield
 * onFailed(-998). A non-1 code is forwarded, and code 1 hands the returned timestamp to onDone.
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

public class CmdFavSubscribe extends CmdBase {
    public interface OnPostDoneListener {
        void onDone(long timestamp);
        void onFailed(int code);
    }

    /**
     * Shape of the reply's data object; timestamp is the only field read from it.
     */
    public static class Data {
        public long timestamp;
    }

    /**
     * itemType is passed through unchanged, so the caller chooses which kind of item is
     * subscribed.
     */
    public static void post(NetCmdBasicParams pb, int itemType, int itemId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        nvList.add(nv("item_id", itemId));
        nvList.add(nv("item_type", itemType));

        NetCmdExecutor.postAsync(UrlGenerator.favSubscribe(), nvList, new NetCmdResponseHandler() {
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
                if (jrsp.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(jrsp.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        // Only the timestamp is given to the listener, not the whole response.
                        onPostedListener.onDone(jrsp.data.timestamp);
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
