/*
 * Fetches one album by id: it posts the album id with the common request fields to the query-album
 * URL and delivers the parsed Album to the listener. The reply is parsed as a ResponseData
 * wrapping an Album, and a missing data payload is treated as failure as well as a bad status
 * code. Every failure path calls onFailed with a single code. That code is -998 for a parse
 * failure, an absent album or a transport failure. Otherwise it is the server's code when that
 * code is not 1.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumQuery extends CmdBase {
    public static final String TAG = "CmdAlbumModify";

    public static void post(final NetCmdBasicParams basicParams,
                            int album_id,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        ps.add(nv("album_id", album_id));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAlbum(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        ResponseData<Album> responseData = null;
                        try {
                            // The TypeReference subclass keeps the Album type argument, so
                            // fastjson fills data as an Album object rather than a generic map.
                            responseData = JSON.parseObject(response,
                                    new TypeReference<ResponseData<Album>>() {});
                        } catch (Exception ignored) {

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

                        // A reply with code 1 but no album is still reported as failure with -998.
                        // Because of this check, onDone only ever receives a non-null Album.
                        if (responseData.data == null) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998);
                            }
                            return;
                        }

                        if (onPostedListener != null) {
                            onPostedListener.onDone(responseData.data);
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
        void onDone(Album album);
        void onFailed(int errorCode);
    }
}
