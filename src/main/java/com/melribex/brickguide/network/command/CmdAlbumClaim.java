/*
 * Sends an asynchronous POST that submits an album id with a title and description to the
 * claim-album endpoint, and routes the outcome to one of two separate listeners. The request list
 * starts from the shared fields built by initRequestData, and the three claim fields are appended
 * to it. The response handler parses the body as a ResponseOnly. An unparseable body or a
 * transport failure is reported through doPostFailed with code -998 and an empty message. A server
 * code other than 1 is reported with the server's code and message, and only code 1 calls onDone.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnSubmitDoneListener;
import com.melribex.brickguide.network.ResponseOnly;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumClaim extends CmdBase {
    public static final String TAG = "CmdAlbumModify";

    /**
     * The method returns nothing itself; the outcome is delivered only through onPostedListener or
     * onFailedListener.
     */
    public static void post(final NetCmdBasicParams basicParams,
                            int album_id,
                            String title,
                            String description,
                            final OnSubmitDoneListener onPostedListener,
                            final OnPostFailedListener onFailedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        ps.add(nv("album_id", album_id));
        ps.add(nv("title", title));
        ps.add(nv("description", description));

        NetCmdExecutor.postAsync(UrlGenerator.showClaimAlbum(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // Starts as null so that a body fastjson cannot parse falls through to the
                        // null check below. Such a body throws into the empty catch, which leaves
                        // this value unset.
                        ResponseOnly responseData = null;
                        try {
                            responseData = JSON.parseObject(response, ResponseOnly.class);
                        } catch (Exception ignored) {

                        }

                        if (responseData == null) {
                            doPostFailed(onFailedListener, -998, "");
                            return;
                        }

                        if (responseData.code != 1) {
                            doPostFailed(onFailedListener, responseData.code, responseData.message);
                            return;
                        }

                        if (onPostedListener != null) {
                            onPostedListener.onDone();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error) {
                        if (onFailedListener != null) {
                            doPostFailed(onFailedListener, -998, "");
                        }
                    }
                });
    }
}
