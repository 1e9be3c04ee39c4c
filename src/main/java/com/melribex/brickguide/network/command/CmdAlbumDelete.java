/*
 * Deletes an album on the server by posting its id, along with the common request fields from
 * initRequestData, to the delete-album URL. The asynchronous handler parses the reply as a
 * ResponseOnly. Unparseable replies and transport failures both reach onFailed(-998), a server
 * code other than 1 reaches onFailed with that code, and code 1 reaches onDone. The server's
 * message is not forwarded, so the listener learns only the numeric code.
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

public class CmdAlbumDelete extends CmdBase {
    public static final String TAG = "CmdAlbumModify";

    public static void post(final NetCmdBasicParams basicParams,
                            final Album album,
                            final OnPostDoneListener onPostedListener) {

        List<NameValuePair> ps = initRequestData(basicParams);
        // Only the id is read from the Album; its other fields are not sent.
        ps.add(nv("album_id", album.id));

        NetCmdExecutor.postAsync(UrlGenerator.showDeleteAlbum(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        // Stays null until parsing succeeds. An exception is swallowed, so the
                        // null check after it handles both a parse that threw and a parse that
                        // returned nothing.
                        ResponseOnly responseData = null;
                        try {
                            responseData = JSON.parseObject(response,
                                    ResponseOnly.class);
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
     * Callback pair for the delete result. Each handler path calls at most one of these methods,
     * and none when the listener is null.
     */
    public interface OnPostDoneListener {
        void onDone();
        void onFailed(int errorCode);
    }

    public static class Data {
        public int id;
    }
}
