/*
 * Queries the part list of one set, identified by its set number, and returns it as a list of
 * BrickQuantity. The common fields, the set number and a fixed timestamp are posted asynchronously
 * to UrlGenerator.productQueryPart. The handler parses a ResponseList<BrickQuantity> and calls
 * exactly one listener, if it is non-null, for each outcome. Transport failures pass on the
 * executor's code and the throwable's message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.BrickQuantity;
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
 * Query specific product's part list.
 */
public class CmdProductQueryPart extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, String setNumber,
                            final OnQueryDoneListener<List<BrickQuantity>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> data = initRequestData(basicParams);

        // setNumber is sent as given, with no check for null or an empty value in this method.
        data.add(nv("set_number", setNumber));
        // The timestamp field is always 0 here, whatever the caller's state, so every request
        // carries the same value for that field.
        data.add(nv("timestamp", 0));

        String queryUrl = UrlGenerator.productQueryPart();

        NetCmdExecutor.postAsync(queryUrl, data, new NetCmdResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                ResponseList<BrickQuantity> responseData = null;

                try {
                    // Parse exceptions are swallowed without logging, so they show up only as the
                    // null-result failure below.
                    responseData = JSON.parseObject(content, new TypeReference<ResponseList<BrickQuantity>>(){});

                } catch (Exception ex) {
                    // a parse failure leaves responseData null and is reported below
                }

                // The checks run in this order: a null result, then a code other than 1, then a
                // missing list. Only code 1 with a non-null list reaches onDone.
                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if (responseData.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(responseData.code, responseData.message);
                    }
                } else if (responseData.data == null) {
                    if (onPostFailedListener != null) {
                        // A code-1 reply without a list fails with -998 and still carries the
                        // server's message.
                        onPostFailedListener.onFailed(-998, responseData.message);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData.data);
                    }
                }
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                if (onPostFailedListener != null) {
                    // The executor's code i is passed through, and the message is the throwable's,
                    // or an empty string for a null throwable.
                    onPostFailedListener.onFailed(i, (throwable == null) ? "" : throwable.getMessage());
                }
            }
        });
    }
}
