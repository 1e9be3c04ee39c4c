/*
 * Fetches a list of purchasable goods, optionally narrowed to one goods code, and hands it to a
 * success listener. The request uses the initRequestData fields, adds goods_code only when a code
 * is given, and is posted asynchronously to the payment goods URL. The reply is parsed into a
 * ResponseList of Goods. A swallowed parse error or a null result reports -998 with an empty
 * message, and a non-1 code reports the server's code and message. Code 1 with no list reports
 * -998, and a transport failure reports the HTTP status and error text.
 */
package com.melribex.brickguide.network.command;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Goods;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdGoodsQueryList extends CmdBase {
    public static void post(NetCmdBasicParams pb, String code, final OnQueryDoneListener<List<Goods>> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        // TextUtils.isEmpty treats null and "" alike, so either value leaves out goods_code and
        // the request carries only the base fields. A value such as "A1" sends goods_code=A1.
        if (!TextUtils.isEmpty(code)) {
            nvList.add(nv("goods_code", code));
        }

        NetCmdExecutor.postAsync(UrlGenerator.paymentQueryGoods(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponseList<Goods> rsp = null;
                try {
                    // Any exception is ignored here because rsp stays null and the check below
                    // reports the failure.
                    rsp = JSON.parseObject(responseString, new TypeReference<ResponseList<Goods>>() {});
                } catch (Exception e) {
                    // unparsable response is reported below as a null response
                }

                if (rsp == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }
                if (rsp.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(rsp.code, rsp.message);
                    }
                } else {
                    // A list is required on success, so a code-1 reply without data goes to the
                    // failure listener with -998.
                    if (rsp.data == null) {
                        if (onPostFailedListener != null) {
                            onPostFailedListener.onFailed(-998, rsp.message);
                        }
                    } else {
                        if (onPostedListener != null) {
                            onPostedListener.onDone(rsp.data);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // The HTTP status is reported as given, and the message falls back to "" when
                    // no error object exists.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }
}
