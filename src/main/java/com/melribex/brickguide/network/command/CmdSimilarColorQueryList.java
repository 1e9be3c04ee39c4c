/*
 * Fetches one page of similar-color mappings changed relative to a timestamp and delivers the page
 * wrapper, not the whole response. post adds the timestamp and page number to the shared request
 * pairs and posts them to the color-map endpoint. The handler parses a ResponsePageList of
 * SimilarColor. Parse errors and null replies become -998 via doPostFailed, codes other than 1
 * pass through with the server message, and code 1 delivers r.data.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.SimilarColor;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdSimilarColorQueryList extends CmdBase{

    public static void post(final NetCmdBasicParams params,
                             final long timestamp, final int page,
                             final OnQueryDoneListener<ResponsePageList.Data<SimilarColor>> onPostedListener,
                             final OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        // The timestamp is the caller's long value, and page selects which page of results to
        // return; both are sent on every call.
        pairs.add(nv("timestamp", timestamp));
        pairs.add(nv("page", page));
        NetCmdExecutor.postAsync(UrlGenerator.queryColorMaps(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponsePageList<SimilarColor> r = null;
                        try {
                            // The listener's type is ResponsePageList.Data, so only the data part
                            // of the parsed reply reaches the caller. A parse exception reports
                            // -998 and returns immediately.
                            r = JSON.parseObject(responseString, new TypeReference<ResponsePageList<SimilarColor>>(){});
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
                        // A transport failure is always mapped to -998 with an empty message.
                        if(onPostFailedListener != null){
                            doPostFailed(onPostFailedListener, -998, "");
                        }
                    }
                });
    }
}
