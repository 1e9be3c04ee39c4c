/*
 * Requests the albums of one user and reports the paged result through its nested listener. post
 * adds user_id to the base parameters, sends them asynchronously, and parses the reply into a
 * ResponsePageList of Album. No page number is sent. Every failure is reduced to a single int on
 * onFailed: -998 for a parse exception, a null result or a transport failure, or the server code
 * when it is not 1. On code 1, onDone receives the whole wrapper.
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

public class CmdAlbumQueryUser extends CmdBase {

    public static final String TAG = "CmdAlbumQueryUser";

    /**
     * userId is sent as a decimal string through the int overload of nv, so 57 is sent as "57".
     */
    public static void post(NetCmdBasicParams basicParams, int userId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("user_id", userId));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAlbumUser(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<Album> responseData;
                try {
                    responseData = JSON.parseObject(content, new TypeReference<ResponsePageList<Album>>() {
                    });
                } catch (Exception e) {
                    // After the stack trace, the failure is reported and the method returns so
                    // that responseData is never read unassigned.
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                if (responseData == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                } else if (responseData.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(responseData.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData);
                    }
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
     * The failure callback carries only a code, so any message text from the server is not passed
     * on to callers.
     */
    public interface OnPostDoneListener {
        void onDone(ResponsePageList<Album> responseData);
        void onFailed(int code);
    }
}
