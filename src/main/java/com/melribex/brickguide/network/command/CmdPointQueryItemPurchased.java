/*
 * Asks the server whether a user already holds a given point item and returns the matching
 * PointTransaction. The request is the common fields plus the user id, item type and item id,
 * posted asynchronously. The handler parses a ResponseData<PointTransaction> and sends parse
 * errors, null results and codes other than 1 through doPostFailed; every other reply goes to the
 * done listener.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.PointTransaction;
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
 * 查询积分商品是否已兑换的命令.
 */
public class CmdPointQueryItemPurchased extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, int userId, int itemType, int itemId,
                            final OnQueryDoneListener<PointTransaction> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> data = initRequestData(basicParams);

        // The user id is sent explicitly here, alongside whatever initRequestData already placed
        // in the list from basicParams.
        data.add(nv("user_id", userId));
        data.add(nv("item_type", itemType));
        data.add(nv("item_id", itemId));

        String queryUrl = UrlGenerator.pointQueryItemPurchased();

        NetCmdExecutor.postAsync(queryUrl, data, new NetCmdResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {

                ResponseData<PointTransaction> responseData = null;

                try {
                    // The TypeReference subclass keeps the generic argument PointTransaction, so
                    // fastjson builds typed data instead of a plain JSON object.
                    responseData = JSON.parseObject(content, new TypeReference<ResponseData<PointTransaction>>(){});

                } catch (Exception ex) {

                    ex.printStackTrace();

                    // The return stops the null check below from reporting a second failure for
                    // the same reply.
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (responseData == null) {
                    doPostFailed(onPostFailedListener, -998, "");

                } else if (responseData.code != 1) {
                    // Any code other than 1 is passed through with the server's own message, so
                    // callers see server error codes unchanged.
                    doPostFailed(onPostFailedListener, responseData.code, responseData.message);

                } else {
                    // Nothing checks data for null, so a code-1 reply without data reaches onDone
                    // with null, and the listener must accept that.
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData.data);
                    }
                }
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                // The listener is null-checked before doPostFailed here, and the executor's code
                // and throwable are replaced by -998 with an empty message.
                if (onPostFailedListener != null) {
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }
}
