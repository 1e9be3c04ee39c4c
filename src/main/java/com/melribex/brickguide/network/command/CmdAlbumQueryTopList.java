/*
 * Fetches the album top list and delivers it as a plain List of AlbumTopItem, with success and
 * failure on separate listeners. post sends only the base parameters from initRequestData and
 * parses the reply into a ResponseList. A parse exception, a null result or a transport failure
 * reports -998 with an empty message through doPostFailed. A server code other than 1 reports that
 * code and the server message. Code 1 hands only responseData.data, not the wrapper, to onDone.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdAlbumQueryTopList extends CmdBase {

    /**
     * Either listener may be null: success is skipped by its own null check and failure by
     * doPostFailed.
     */
    public static void post(NetCmdBasicParams basicParams, final OnQueryDoneListener<List<AlbumTopItem>> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);

        NetCmdExecutor.postAsync(UrlGenerator.showQueryAlbumTopList(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseList<AlbumTopItem> responseData;
                try {
                    responseData = JSON.parseObject(content, new TypeReference<ResponseList<AlbumTopItem>>(){});
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failure is reported after the stack trace is printed. The return then
                    // keeps the checks below from reading an unassigned variable.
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

    /**
     * One entry of the top list, filled through its public fields by fastjson. JSONField maps
     * snake_case keys such as user_bal_max and like_count onto the camel-case names.
     */
    public static class AlbumTopItem {
        /**
         * Starts at -1, so an entry whose JSON carries no id keeps -1 rather than 0.
         */
        public int id = -1;
        public int status;
        public long timestamp;
        @JSONField(name = "update_timestamp")
        public long updateTimestamp;
        public String url;
        public String title;
        public String description;
        public int count;
        @JSONField(name = "user_id")
        public int userId;
        @JSONField(name = "user_bal_max")
        public int userBalanceMax;
        @JSONField(name = "user_role")
        public int userRole;
        @JSONField(name = "user_nickname")
        public String userNickname;
        @JSONField(name = "like_count")
        public int likeCount;
    }
}
