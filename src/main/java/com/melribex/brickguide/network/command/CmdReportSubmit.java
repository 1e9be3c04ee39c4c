/*
 * Submits a report about an item, sent to the commentReportBad endpoint, and passes back the
 * PointChangeOnlyData the server returns. The report carries the item, the reporting device and
 * user, a bad_type value and free-text description. post adds these to the shared request pairs
 * and posts them asynchronously. The handler follows the same path as the recommendation commands:
 * parse failure or null gives -998 via doPostFailed, a non-1 code gives the server's code and
 * message, and code 1 calls onDone with r.data.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.PointChangeOnlyData;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdReportSubmit extends CmdBase{

    /**
     * Unlike the recommendation commands, itemType is a String here. The device id, device type
     * and user id come from the caller as arguments rather than being read from params in this
     * method.
     */
    public static void post(final NetCmdBasicParams params,
                             final String itemType,
                             final int itemId,
                             final String deviceId,
                             final String deviceType,
                             final int userId,
                             final int badType,
                             final String description,
                             OnQueryDoneListener<PointChangeOnlyData> onPostedListener,
                             OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        // Each value goes into its own form field; the key names must match what the report
        // endpoint expects.
        pairs.add(nv("item_id", itemId));
        pairs.add(nv("item_type", itemType));
        pairs.add(nv("device_id", deviceId));
        pairs.add(nv("device_type", deviceType));
        pairs.add(nv("user_id", userId));
        pairs.add(nv("bad_type", badType));
        pairs.add(nv("description", description));
        NetCmdExecutor.postAsync(UrlGenerator.commentReportBad(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseData<PointChangeOnlyData> r = null;
                        try {
                            // A parse exception is printed, reported as -998 with an empty
                            // message, and returns before the null check.
                            r = JSON.parseObject(responseString, new TypeReference<ResponseData<PointChangeOnlyData>>(){});
                        }catch(Exception e){
                            e.printStackTrace();
                            doPostFailed(onPostFailedListener, -998, "");
                            return;
                        }
                        if(r == null) {
                            doPostFailed(onPostFailedListener, -998, "");
                        }else if(r.code != 1){
                            doPostFailed(onPostFailedListener, r.code, r.message);
                        }else if(onPostedListener != null){
                            onPostedListener.onDone(r.data);
                        }
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                        // Network failures are always reported as -998 with an empty message, and
                        // only when a failure listener exists.
                        if(onPostFailedListener != null){
                            doPostFailed(onPostFailedListener, -998, "");
                        }
                    }
                });
    }
}
