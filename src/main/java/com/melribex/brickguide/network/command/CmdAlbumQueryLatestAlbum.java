/*
 * Requests a page of albums by posting a timestamp and a page number with the common request
 * fields to the latest-album URL. The reply is parsed as a ResponsePageList of Album and passed
 * whole to the listener's onDone. A parse exception, a null parse result or a transport failure
 * leads to onFailed(-998). A server code other than 1 leads to onFailed with that code. Both
 * request values are passed through unchanged, so their meaning is set entirely by the server.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

/**
 * 查询最新的相册
 */
public class CmdAlbumQueryLatestAlbum extends CmdBase {
    public static final String TAG = "CmdLatestImage";

    public static void post(final NetCmdBasicParams basicParams,
                            long timestamp,
                            int page,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        // No range check is made on either value. A zero or negative page, or any timestamp, is
        // sent exactly as given.
        ps.add(nv("timestamp", timestamp));
        ps.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAlbumLatest(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // JSON 解析
                        ResponsePageList<Album> responseData = null;
                        try {
                            responseData = JSON.parseObject(response,
                                    new TypeReference<ResponsePageList<Album>>(){});
                        } catch (Exception ignored) {
                            // A parse exception ends the handler here with -998, the same code
                            // that the null check below reports.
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
                            // The whole ResponsePageList goes to the listener, not only its list
                            // of albums.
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

    /**
     * Each handler path calls at most one of these methods, and none when the listener is null.
     * onFailed receives only the code and not the server's message.
     */
    public interface OnPostDoneListener {
        void onDone(ResponsePageList<Album> responsePageList);
        void onFailed(int errorCode);
    }

}
