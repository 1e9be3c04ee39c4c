/*
 * Fetches the purchase entries of one product asynchronously and reports them through the single
 * listener type declared here, which carries both outcomes. post adds product_id to the shared
 * request pairs and posts them. The handler parses a ResponseList of ProductPurchase. Failures
 * carry only an integer code and never a message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ProductPurchase;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdProductQueryPurchase extends CmdBase{

    /**
     * One callback pair for this command. onFailed receives either the server's own code or -998.
     */
    public interface OnPostDoneListener {
        void onDone(List<ProductPurchase> data);
        void onFailed(int errorCode);
    }

    public static void post(final NetCmdBasicParams params,
                             final int productId,
                             final OnPostDoneListener onPostedListener){
        List<NameValuePair> pairs = initRequestData(params);
        pairs.add(nv("product_id", productId));
        NetCmdExecutor.postAsync(UrlGenerator.productQueryPurchase(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseList<ProductPurchase> r = null;
                        try {
                            r = JSON.parseObject(responseString, new TypeReference<ResponseList<ProductPurchase>>(){});
                        }catch(Exception e){
                            // The exception is printed and r stays null, so the reply is then
                            // reported as a -998 failure.
                            e.printStackTrace();
                        }
                        if(r == null) {
                            if(onPostedListener != null) onPostedListener.onFailed(-998);
                        }else if(r.code != 1){
                            if(onPostedListener != null) onPostedListener.onFailed(r.code);
                        }else {
                            if(onPostedListener != null) onPostedListener.onDone(r.data);
                        }
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                        // Every transport failure collapses to -998; neither the status code nor
                        // the Throwable reaches the listener.
                        if(onPostedListener != null) onPostedListener.onFailed(-998);
                    }
                });
    }
}
