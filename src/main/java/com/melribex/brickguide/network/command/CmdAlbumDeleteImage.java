/*
 * Deletes a single album image by posting its image id with the common request fields to the
 * delete-image URL. initRequestData builds the base parameter list, and the image id is appended
 * before NetCmdExecutor.postAsync sends it. The handler parses the reply as a ResponseOnly and
 * maps it onto the listener. A parse failure or transport failure gives onFailed(-998), a server
 * code other than 1 gives onFailed with that code, and code 1 gives onDone.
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

public class CmdAlbumDeleteImage extends CmdBase {
    public static final String TAG = "CmdAlbumQueryUser";

    public static void post(final NetCmdBasicParams basicParams,
                            int imageId,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        // The image id alone identifies the image; no album id is sent with this request.
        ps.add(nv("image_id", imageId));

        NetCmdExecutor.postAsync(UrlGenerator.showDeleteImage(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        ResponseOnly responseData = null;
                        try {
                            responseData = JSON.parseObject(response,
                                            ResponseOnly.class);
                        } catch (Exception ignored) {

                        }

                        // This check covers two cases: a parse that threw, since the empty catch
                        // above leaves responseData null, and a parse that returned null.
                        if (responseData == null) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998);
                            }
                            return;
                        }

                        if (responseData.code != 1) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(responseData.code);
                            }
                            return;
                        }

                        if (onPostedListener != null) {
                            onPostedListener.onDone();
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
     * Listener for the delete outcome. onFailed receives only a numeric code and never the
     * server's message, so a caller cannot show the server's text for this failure.
     */
    public interface OnPostDoneListener {
        void onDone();
        void onFailed(int errorCode);
    }


    public static class Data {
        public int id;
        public long timestamp;
    }
}
