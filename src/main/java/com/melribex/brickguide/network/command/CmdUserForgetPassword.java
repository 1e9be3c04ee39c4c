/*
 * Asks the server to start password recovery for one email address and reports the outcome through
 * two listeners, either of which may be null. post adds only email to the base parameters from
 * initRequestData and posts them asynchronously to the userForgotPassword URL. The reply is parsed
 * as a ResponseOnly. Code 1 calls onSubmitDoneListener.onDone(), and any other code goes to
 * onPostFailedListener with the server's code and message. A parse exception, a null parse result
 * and a transport failure each report -998 with an empty message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnSubmitDoneListener;
import com.melribex.brickguide.network.ResponseOnly;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdUserForgetPassword extends CmdBase {

    public static void post(NetCmdBasicParams basic, String email,
                            OnSubmitDoneListener onSubmitDoneListener, OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("email", email));
        NetCmdExecutor.postAsync(UrlGenerator.userForgotPassword(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ResponseOnly responseOnly = null;
                try {
                    // The reply carries no payload, so parsing into the non-generic ResponseOnly
                    // class is enough.
                    responseOnly = JSON.parseObject(response, ResponseOnly.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    // Returning here keeps the null check below from reporting this response
                    // again.
                    return;
                }

                if (responseOnly == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else {
                    // The reply is only a code and a message, so success means code 1 and nothing
                    // else is checked.
                    if (responseOnly.code != 1) {
                        if (onPostFailedListener != null) {
                            onPostFailedListener.onFailed(responseOnly.code, responseOnly.message);
                        }
                    } else {
                        if (onSubmitDoneListener != null) {
                            onSubmitDoneListener.onDone();
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // statusCode and error are not passed on, so the listener gets the same -998
                    // as for an unreadable body.
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
