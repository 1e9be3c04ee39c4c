/*
 * Creates an album on the server by posting its title, description and category, and hands the new
 * album's id back through one two-method listener. initRequestData supplies the common request
 * fields, the album's fields are appended, and NetCmdExecutor.postAsync sends them to the
 * create-album URL. The reply is parsed into a ResponseData that wraps the nested Data class, so
 * the id can be read from it. A parse failure or transport failure yields onFailed(-998, null). A
 * server code other than 1 yields onFailed with that code and message, and code 1 yields onDone
 * with the id.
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

public class CmdAlbumCreate extends CmdBase {
    public static final String TAG = "CmdAlbumCreate";

    public static void post(final NetCmdBasicParams basicParams,
                            final Album album,
                            final OnPostDoneListener onPostedListener) {

        // The album's own id is not sent; only title, description and category go out, and the id
        // comes back in the response's data.
        List<NameValuePair> ps = initRequestData(basicParams);
        ps.add(nv("title", album.title));
        ps.add(nv("description", album.description));
        ps.add(nv("category", album.category));

        NetCmdExecutor.postAsync(UrlGenerator.showCreateAlbum(),
                ps,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, String response) {
                        ResponseData<Data> responseData = null;
                        try {
                            // The anonymous TypeReference subclass keeps the generic argument at
                            // run time. That lets fastjson bind the nested data object to Data
                            // instead of a plain map.
                            responseData = JSON.parseObject(response,
                                    new TypeReference<ResponseData<Data>>(){});
                        } catch (Exception e) {
                        }

                        if (responseData == null) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998, null);
                            }
                            return;
                        }

                        if (responseData.code != 1) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(responseData.code, responseData.message);
                            }
                            return;
                        }

                        if (onPostedListener != null) {
                            onPostedListener.onDone(responseData.data.id);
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
        void onDone(int newId);
        void onFailed(int errorCode, String errorMessage);
    }

    /**
     * Shape of the data payload of a create reply; only id is read, and it is what onDone receives
     * as newId.
     */
    public static class Data {
        public int id;
    }
}
