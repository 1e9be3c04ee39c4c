/*
 * Fetches the banners for one item_type and hands them over as a plain List of Banner, with
 * success and failure on separate listeners. post adds item_type to the base parameters, posts
 * asynchronously to the banner URL, and parses the reply into a ResponseList. A parse exception, a
 * null result or a transport failure calls doPostFailed with -998 and an empty message. A server
 * code other than 1 passes that code and message. Code 1 delivers responseData.data to onDone.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Banner;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

/**
 * Queries the banners of an item type.
 */
@SuppressWarnings("ALL")
public class CmdBannerQuery extends CmdBase {
    /**
     * Returns immediately, and results arrive only through the listeners. Either listener may be
     * null.
     */
    public static void post(NetCmdBasicParams basicParams, int itemType, final OnQueryDoneListener<List<Banner>> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);

        pairs.add(nv("item_type", itemType));

        NetCmdExecutor.postAsync(UrlGenerator.bannerQuery(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseList<Banner> responseData;
                try {
                    responseData = JSON.parseObject(content, new TypeReference<ResponseList<Banner>>(){});
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning right after the report keeps the checks below from reading an
                    // unassigned variable.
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
                    // doPostFailed repeats the null check, so the outer guard only saves a call.
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
