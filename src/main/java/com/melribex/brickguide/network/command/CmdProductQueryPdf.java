/*
 * Requests the PDF entries of one product from the server asynchronously and reports the outcome
 * through one of two listeners. post extends the shared request pairs with product_id and a
 * timestamp, then hands them to NetCmdExecutor.postAsync. The anonymous handler parses the reply
 * into a ResponseList of ProductPdf and routes it. Success requires code 1 and non-null data;
 * every other outcome, including transport errors, goes to the failure listener. Either listener
 * may be null, and then that outcome is silently dropped.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ProductPdf;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdProductQueryPdf extends CmdBase{
    private static final String TAG = "CmdProductQueryPdf";
    public static void post(final NetCmdBasicParams params,
                             final int productId,
                             final OnQueryDoneListener<List<ProductPdf>> onPostedListener,
                             final OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        pairs.add(nv("product_id", productId));
        // The timestamp is a fixed 0 here, whereas the color map query sends a caller-supplied
        // value.
        pairs.add(nv("timestamp", 0));
        NetCmdExecutor.postAsync(UrlGenerator.productQueryPdf(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseList<ProductPdf> r = null;
                        try {
                            // The anonymous TypeReference subclass keeps the generic argument at
                            // run time, so the list elements are built as ProductPdf objects. A
                            // parse exception is swallowed and leaves r null, so the next branch
                            // reports it.
                            r = JSON.parseObject(responseString, new TypeReference<ResponseList<ProductPdf>>(){});
                        }catch(Exception e){
                            // handled below as a null response
                        }
                        // Checks run in this order: an unparsed reply gives -998 with an empty
                        // message; a server code other than 1 gives that code and message; code 1
                        // with no data gives -998 with the server message. For example,
                        // {"code":0,"message":"x"} ends in onFailed(0, "x").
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
                        // Transport failures keep the handler's statusCode and pass the
                        // Throwable's message, or an empty string when no Throwable is given.
                        if(onPostFailedListener != null) {
                            onPostFailedListener.onFailed(statusCode, error == null?"":error.getMessage());
                        }
                    }
                });
    }
}
