/*
 * Sends a goods code and an amount to the server asynchronously and receives a pre-order record,
 * WxPreOrder, whose string fields mirror the reply's keys. post appends goods_code and amount to
 * the base request. The handler prints and reports a parse exception as -998, reports a null
 * result or a code-1 reply without data as -998 with an empty message, and reports any other code
 * with the server's code and message. Only a non-null WxPreOrder reaches the success listener, and
 * a transport failure reports -998 with an empty message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdPayWxPreOrder extends CmdBase{

    /**
     * Every field is a String bound to the reply key of the same name, so a missing key simply
     * leaves that field null.
     */
    public static class WxPreOrder {
        public String appid;
        public String partnerid;
        public String prepayid;
        /**
         * package is a Java keyword and cannot name a field, so the JSON key is mapped onto
         * packageValue.
         */
        @JSONField(name = "package")
        public String packageValue;
        public String noncestr;
        public String timestamp;
        public String sign;
        public String trade_no;
        public String return_code;
    }

    public static void post(NetCmdBasicParams params, String goodsCode, int amount, OnQueryDoneListener<WxPreOrder> onQueryDoneListener,
                            OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> reqData = initRequestData(params);
        reqData.add(nv("goods_code", goodsCode));
        reqData.add(nv("amount", amount));
        NetCmdExecutor.postAsync(UrlGenerator.paymentWxPreOrder(), reqData, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String stringData) {
                ResponseData<WxPreOrder> respData = null;
                try {
                    respData = JSON.parseObject(stringData, new TypeReference<ResponseData<WxPreOrder>>() {});
                }
                catch(Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }


                if (respData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                        return;
                    }
                } else if (respData.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(respData.code, respData.message);
                        return;
                    }
                } else if (respData.data == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                        return;
                    }
                } else if (onQueryDoneListener != null) {
                    onQueryDoneListener.onDone(respData.data);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }

}
