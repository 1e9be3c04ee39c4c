/*
 * Looks up a single brick part by id and delivers it as a Brick through a done listener or a
 * failure listener. post adds part_id to the shared request pairs and posts them asynchronously.
 * The handler parses a ResponseData wrapper and succeeds only when code is 1 and data is present.
 * Unparsed replies and missing data both report -998, server errors report their own code and
 * message, and a null listener drops its outcome.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdQueryPart extends CmdBase{
    private static final String TAG = "CmdQueryPart";
    public static void post(final NetCmdBasicParams params,
                             final int partId,
                             final OnQueryDoneListener<Brick> onPostedListener,
                             final OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        // part_id is the only request-specific field; everything else comes from the pairs built
        // by initRequestData(params).
        pairs.add(nv("part_id", partId));
        NetCmdExecutor.postAsync(UrlGenerator.queryPart(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseData<Brick> r = null;
                        try {
                            // Typed through TypeReference so that data becomes a Brick rather than
                            // a generic JSON object. A parse exception is ignored here and shows
                            // up as r == null.
                            r = JSON.parseObject(responseString, new TypeReference<ResponseData<Brick>>(){});
                        }catch(Exception e){
                            // handled below as a null response
                        }
                        if(r == null) {
                            if(onPostFailedListener != null) {
                                onPostFailedListener.onFailed(-998, "");
                            }
                        }else if(r.code != 1){
                            if(onPostFailedListener != null) {
                                onPostFailedListener.onFailed(r.code, r.message);
                            }
                        }else if(r.data == null){
                            if(onPostFailedListener != null) {
                                onPostFailedListener.onFailed(-998, r.message);
                            }
                        }else {
                            if(onPostedListener != null) {
                                onPostedListener.onDone(r.data);
                            }
                        }
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                        // Transport errors forward the real statusCode, plus the error message or
                        // "" when error is null.
                        if(onPostFailedListener != null) {
                            onPostFailedListener.onFailed(statusCode, error == null?"":error.getMessage());
                        }
                    }
                });
    }
}
