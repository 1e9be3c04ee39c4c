/*
 * Sets which image is an album's cover and reports only whether the server accepted it. post adds
 * album_id and image_id to the base parameters and posts asynchronously. The reply is parsed into
 * ResponseOnly, which carries a code and message but no data. A server code other than 1 reports
 * that code and message through doPostFailed, and code 1 calls onDone with no arguments.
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

public class CmdAlbumSetCover extends CmdBase {

    public static final String TAG = "CmdAlbumSetCover";

    public static void post(NetCmdBasicParams basicParams, int albumId, int imageId, final OnSubmitDoneListener onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);

        pairs.add(nv("album_id", albumId));
        pairs.add(nv("image_id", imageId));

        NetCmdExecutor.postAsync(UrlGenerator.showSetAlbumCover(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                // Starts at null because the catch below does not return. A parse exception
                // therefore leaves it null, and the null branch reports -998 with an empty
                // message, just as a transport failure does.
                ResponseOnly responseData = null;
                try {
                    // Parsed by class rather than with a TypeReference, because ResponseOnly has
                    // no type parameter.
                    responseData = JSON.parseObject(content, ResponseOnly.class);
                } catch (Exception e) {

                }

                if (responseData == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                } else if (responseData.code != 1) {
                    doPostFailed(onPostFailedListener, responseData.code, responseData.message);
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
