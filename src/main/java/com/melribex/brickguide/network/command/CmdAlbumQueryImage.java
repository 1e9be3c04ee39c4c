/*
 * Retrieves the images of one album by posting the album id with the common request fields to the
 * album-image query URL. The reply is parsed as a ResponsePageList of AlbumImage, and on success
 * the whole wrapper, not just its items, is handed to onDone. A parse exception, a null parse
 * result and a transport failure all call onFailed(-998). A server code other than 1 calls
 * onFailed with that code.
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

public class CmdAlbumQueryImage extends CmdBase {
    public static final String TAG = "CmdAlbumQueryImage";

    public static void post(final NetCmdBasicParams basicParams,
                            int albumId,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        // Only album_id is added; no page or timestamp parameter is sent with this request.
        ps.add(nv("album_id", albumId));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAlbumImage(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        ResponsePageList<AlbumImage> responseData = null;
                        try {
                            responseData = JSON.parseObject(response,
                                    new TypeReference<ResponsePageList<AlbumImage>>(){});
                        } catch (Exception ignored) {
                            // A parse exception is reported here and returns at once, instead of
                            // leaving responseData null for the check below. The listener sees
                            // -998 either way.
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998);
                            }
                            return;
                        }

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
                            // The full ResponsePageList is passed, so the caller also gets the
                            // code, the message and any other fields the wrapper carries.
                            onPostedListener.onDone(responseData);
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

    public interface OnPostDoneListener {
        void onDone(ResponsePageList<AlbumImage> responsePageList);
        void onFailed(int errorCode);
    }
}
