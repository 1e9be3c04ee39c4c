/*
 * Fetches one page of categories and delivers only the inner page data. post adds a timestamp and
 * a page number to the base parameters, posts asynchronously, and parses the reply into a
 * ResponsePageList of Category. A parse exception, a null result or a transport failure reports
 * -998 with an empty message through doPostFailed. A server code other than 1 reports that code
 * and message. On code 1, onDone gets responseData.data, which is the ResponsePageList.Data part
 * and not the wrapper.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Category;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdCategoryQueryList extends CmdBase {
    /**
     * timestamp goes through the long overload of nv and is sent as a decimal string. Both
     * listeners may be null.
     */
    public static void post(NetCmdBasicParams basicParams, long timestamp, int page, final OnQueryDoneListener<ResponsePageList.Data<Category>> onPostedListener, final OnPostFailedListener onPostFailedListener) {

        // These calls are qualified with CmdBase. Because this class extends CmdBase, that is the
        // same as the unqualified calls in the other commands.
        List<NameValuePair> pairs = CmdBase.initRequestData(basicParams);

        pairs.add(CmdBase.nv("timestamp", timestamp));
        pairs.add(CmdBase.nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.queryCategories(), pairs, new NetCmdResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<Category> responseData;
                try {
                    responseData = JSON.parseObject(content, new TypeReference<ResponsePageList<Category>>(){});
                } catch (Exception e) {
                    // The failure is reported after the stack trace is printed. The return then
                    // keeps the checks below from using an unassigned responseData.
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
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
