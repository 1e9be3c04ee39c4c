/*
 * Sends a new image order for an album by posting the album id and a string of image ids to the
 * order-album URL. initRequestData supplies the common fields, the two order fields are appended,
 * and NetCmdExecutor.postAsync sends them. Success and failure go to separate listeners. Failures
 * pass through doPostFailed with -998 and an empty message when the reply cannot be parsed or the
 * request fails. When the server's code is not 1, they pass through with that code and the
 * server's message.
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

public class CmdAlbumOrder extends CmdBase {
    public static final String TAG = "CmdAlbumOrder";

    public static void post(final NetCmdBasicParams basicParams,
                            int albumId,
                            String imageIds,
                            final OnSubmitDoneListener onPostedListener,
                            final OnPostFailedListener onFailedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        ps.add(nv("album_id", albumId));
        // The image ids travel as one prepared string; this method neither builds nor checks its
        // format.
        ps.add(nv("image_ids", imageIds));

        NetCmdExecutor.postAsync(UrlGenerator.showOrderAlbum(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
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

                        // onDone takes no arguments, so a caller that needs the submitted order
                        // afterwards must keep its own copy.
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
