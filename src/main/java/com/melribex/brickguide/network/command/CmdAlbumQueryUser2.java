/*
 * Requests one page of a user's albums and reports success and failure through separate listeners.
 * post adds user_id and page to the base parameters, posts asynchronously to its own URL, and
 * parses the reply into a ResponsePageList of Album. Every failure path calls onFailed with -998.
 * A parse exception passes the exception's message, a null result or a transport failure passes an
 * empty string, and a server code other than 1 passes the server message. Code 1 hands the whole
 * page wrapper to onDone.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumQueryUser2 extends CmdBase {

    public static final String TAG = "CmdAlbumQueryUser";

    /**
     * Both listeners are checked for null before each call, so either may be omitted. In that case
     * the matching outcome is silently dropped.
     */
    public static void post(NetCmdBasicParams basicParams, int userId, int page, final OnQueryDoneListener<ResponsePageList<Album>> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);

        pairs.add(nv("user_id", userId));
        pairs.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAlbumUser2(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<Album> responseData;
                try {
                    responseData = JSON.parseObject(content, new TypeReference<ResponsePageList<Album>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        // Here the exception text is forwarded instead of an empty string.
                        // getMessage can be null when the exception has none.
                        onPostFailedListener.onFailed(-998, e.getMessage());
                    }
                    return;
                }

                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if (responseData.code != 1) {
                    if (onPostFailedListener != null) {
                        // Callers see -998 here, as on every other failure path, so only the
                        // message tells this case apart from a transport or parse failure.
                        onPostFailedListener.onFailed(-998, responseData.message);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
