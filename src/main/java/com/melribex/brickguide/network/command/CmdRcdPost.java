/*
 * Submits a recommendation for an item and reports the PointChangeOnlyData the server returns. The
 * request carries item type, id and name, a recommendation type and a description. post adds these
 * to the shared request pairs and posts them asynchronously. Failure reporting goes through
 * doPostFailed from CmdBase, with either -998 and an empty message or the server's code and
 * message. Success depends only on code 1; the data object is not checked.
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

public class CmdRcdPost extends CmdBase{

    public static void post(final NetCmdBasicParams params,
                             final int itemType,
                             final int itemId,
                             final String itemName,
                             final int rcdType,
                             final String rcdDescription,
                             OnQueryDoneListener<PointChangeOnlyData> onPostedListener,
                             OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        // The keys must match the server's form fields; the description goes under the shorter key
        // rcd_des.
        pairs.add(nv("item_id", itemId));
        pairs.add(nv("item_type", itemType));
        pairs.add(nv("item_name", itemName));
        pairs.add(nv("rcd_type", rcdType));
        pairs.add(nv("rcd_des", rcdDescription));
        NetCmdExecutor.postAsync(UrlGenerator.recommendPost(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseData<PointChangeOnlyData> r = null;
                        try {
                            // Unlike the callers that swallow exceptions, this one reports the
                            // failure and returns at once. The r == null check below therefore
                            // only covers a parse that returned null without throwing.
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
                        // A transport failure is reported as -998 with an empty message, and the
                        // real statusCode and error are dropped. The listener is tested for null
                        // before doPostFailed is called.
                        if(onPostFailedListener != null){
                            doPostFailed(onPostFailedListener, -998, "");
                        }
                    }
                });
    }
}
