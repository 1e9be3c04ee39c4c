/*
 * Removes the current user's subscription to one item through an asynchronous post carrying
 * item_id and item_type. The request is built on initRequestData and sent to the unsubscribe URL.
 * The reply is parsed as a ResponseOnly, which is read only for its code. Parse errors, a null
 * result and transport failures all call onFailed(-998). A non-1 code is forwarded as is, and code
 * 1 triggers the argument-less onDone.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseOnly;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdFavUnsubscribe extends CmdBase {
    /**
     * onDone takes no arguments because nothing from the reply beyond its code is used.
     */
    public interface OnPostDoneListener {
        void onDone();
        void onFailed(int code);
    }

    public static void post(NetCmdBasicParams pb, int itemType, int itemId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        nvList.add(nv("item_id", itemId));
        nvList.add(nv("item_type", itemType));

        NetCmdExecutor.postAsync(UrlGenerator.favUnsubscribe(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponseOnly jrsp = null;
                try {
                    // A plain class is enough here because ResponseOnly has no generic data
                    // payload to preserve.
                    jrsp = JSON.parseObject(responseString, ResponseOnly.class);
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
                // Success is signalled only by code 1, so callers see any other code through
                // onFailed.
                if (jrsp.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(jrsp.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone();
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
