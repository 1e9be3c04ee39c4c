/*
 * Sends a change to the user's points and turns the JSON reply into a PointChange or a failure
 * callback. post builds the common request fields through initRequestData, appends the deal
 * fields, and passes them with the URL from UrlGenerator.pointDeal to NetCmdExecutor.postAsync.
 * The anonymous handler then picks which listener fires. Each outcome calls at most one listener,
 * and either listener may be null, in which case that outcome is silently dropped.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.PointChange;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

/**
 * Perform a point deal (change of the user's points).
 */
public class CmdPointDeal extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, String action, int itemType, int itemId, int quantity,
                            String description, final OnQueryDoneListener<PointChange> onQueryDoneListener,
                            final OnPostFailedListener onPostFailedListener) {
        // The shared fields from basicParams come first, and the five deal fields below are
        // appended after them in the same list that is posted.
        List<NameValuePair> data = initRequestData(basicParams);

        data.add(nv("action", action));
        data.add(nv("item_type", itemType));
        data.add(nv("item_id", itemId));
        data.add(nv("quantity", quantity));
        data.add(nv("description", description));

        String queryUrl = UrlGenerator.pointDeal();

        // postAsync is asynchronous, so post returns before any reply. Results reach the caller
        // only through the two listeners, and neither has fired when post returns.
        NetCmdExecutor.postAsync(queryUrl, data, new NetCmdResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {

                ResponseData<PointChange> responseData = null;

                try {
                    // A body that fastjson cannot map onto ResponseData<PointChange> throws here.
                    // The catch logs the exception, reports -998 with an empty message, and
                    // returns, so the checks below run only when parsing did not throw.
                    responseData = JSON.parseObject(content, new TypeReference<ResponseData<PointChange>>(){});

                } catch (Exception ex) {

                    ex.printStackTrace();

                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998,
                                "");
                    }

                    return;
                }

                // The checks run in this order: a null result, then a server code other than 1,
                // then a missing data object. Each of these ends in onFailed, and only code 1 with
                // non-null data reaches onDone. For example, a reply with code 0 and message "x"
                // yields onFailed(0, "x").
                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998,
                                "");
                    }

                } else if (responseData.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(responseData.code, responseData.message);
                    }

                } else if (responseData.data == null) {
                    if (onPostFailedListener != null) {
                        // A code-1 reply without data is reported with the same -998 and empty
                        // message as a parse failure, so the caller cannot tell the two apart.
                        onPostFailedListener.onFailed(-998, "");
                    }

                } else {
                    if (onQueryDoneListener != null) {
                        onQueryDoneListener.onDone(responseData.data);
                    }
                }
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                // The executor's own code i and the throwable are ignored. Transport failures are
                // reported as -998 with an empty message, exactly like parse failures.
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998,
                            "");
                }
            }
        });
    }
}
