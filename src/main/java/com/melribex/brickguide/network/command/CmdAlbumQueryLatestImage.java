/*
 * Posts a paged query for the latest album images and reports the result through its own nested
 * listener. post builds the shared base parameters with initRequestData, adds start_id and page,
 * and sends them asynchronously. The response handler parses the body into a ResponsePageList of
 * AlbumImage. A parse exception, a null result and a transport failure all reach onFailed with
 * -998, and a server code other than 1 reaches onFailed with that code. Only code 1 reaches
 * onDone, which gets the whole page wrapper.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.AlbumImage;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumQueryLatestImage extends CmdBase {

    public static final String TAG = "CmdLatestImage";

    /**
     * Returns at once, and the handler calls the listener later. A null listener is allowed
     * because every callback is guarded, so the request still goes out but its result is dropped.
     */
    public static void post(NetCmdBasicParams basicParams, int startId, int page, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("start_id", startId));
        pairs.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryImageLatest(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<AlbumImage> responseData;
                try {
                    // The anonymous TypeReference subclass keeps the generic type, so fastjson
                    // builds the page items as AlbumImage objects rather than plain maps.
                    responseData = JSON.parseObject(content, new TypeReference<ResponsePageList<AlbumImage>>() {
                    });
                } catch (Exception e) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    // Returning here keeps the null and code checks below from running on an
                    // unassigned responseData.
                    return;
                }

                if (responseData == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                } else if (responseData.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(responseData.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData);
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

    /**
     * Callback pair used only by this command. onFailed receives either a server code or -998,
     * never the server's message.
     */
    public interface OnPostDoneListener {
        void onDone(ResponsePageList<AlbumImage> responseData);
        void onFailed(int code);
    }
}
