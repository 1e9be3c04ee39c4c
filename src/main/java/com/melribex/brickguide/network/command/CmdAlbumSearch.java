/*
 * Searches albums by keyword and delivers the matches as a plain List of Album. post adds keyword
 * to the base parameters, posts asynchronously, and parses the reply into a ResponseList. A parse
 * exception, a null result or a transport failure goes to doPostFailed with -998 and an empty
 * message. A server code other than 1 goes there with the server's code and message. Only code 1
 * calls onDone, which receives responseData.data.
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
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumSearch extends CmdBase {

    /**
     * keyword is sent unchanged through the String overload of nv. Both listeners may be null.
     */
    public static void post(NetCmdBasicParams basicParams, String keyword, final OnQueryDoneListener<List<Album>> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);

        pairs.add(nv("keyword", keyword));

        NetCmdExecutor.postAsync(UrlGenerator.showSearchAlbum(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseList<Album> responseData;
                try {
                    responseData = JSON.parseObject(content, new TypeReference<ResponseList<Album>>(){});
                } catch (Exception e) {
                    // The failure is reported after the stack trace is printed. The return then
                    // stops the code checks below from reading an unassigned variable.
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (responseData == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                } else if (responseData.code != 1) {
                    doPostFailed(onPostFailedListener, responseData.code, responseData.message);
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData.data);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // doPostFailed checks for null again, so this outer check only skips the call.
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
