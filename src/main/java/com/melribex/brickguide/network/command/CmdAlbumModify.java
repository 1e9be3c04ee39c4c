/*
 * Updates an existing album on the server by posting its id with a new title, description and
 * category to the modify-album URL. The parameter list begins with the shared fields from
 * initRequestData, and the album's four fields are appended in turn. The asynchronous handler
 * parses a ResponseOnly and reports through one listener. It sends -998 with a null message when
 * the body cannot be parsed or the request fails. It sends the server's code and message when the
 * code is not 1, and calls onDone when the code is 1.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseOnly;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumModify extends CmdBase {
    public static final String TAG = "CmdAlbumModify";

    public static void post(final NetCmdBasicParams basicParams,
                            final Album album,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        // album.id selects which album to change. Title, description and category carry the
        // replacement values, so all three are sent even when only one has changed.
        ps.add(nv("album_id", album.id));
        ps.add(nv("title", album.title));
        ps.add(nv("description", album.description));
        ps.add(nv("category", album.category));

        NetCmdExecutor.postAsync(UrlGenerator.showModifyAlbum(),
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

                        if (responseData == null) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998, null);
                            }
                            return;
                        }

                        // Any code other than 1 counts as failure, and the server's message is
                        // forwarded together with its code.
                        if (responseData.code != 1) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(responseData.code, responseData.message);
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
                            onPostedListener.onFailed(-998, null);
                        }
                    }
                });
    }

    public interface OnPostDoneListener {
        void onDone();
        void onFailed(int errorCode, String errorMessage);
    }

    public static class Data {
        public int id;
    }
}
