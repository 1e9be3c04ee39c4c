/*
 * Submits a password change for the account named by email and reports the result through two
 * listeners, either of which may be null. post adds email, the current password and new_password
 * to the base parameters from initRequestData, then posts them asynchronously to the
 * userChangePassword URL. The handler parses the body as a ResponseOnly, which carries only a code
 * and a message. Code 1 calls onSubmitDoneListener.onDone() with no payload, and any other code is
 * forwarded with its message. A parse exception, a null parse result and a transport failure each
 * report -998 with an empty message.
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

public class CmdUserChangePassword extends CmdBase {

    public static void post(NetCmdBasicParams basic, String email, String password, String newPassword,
                            OnSubmitDoneListener onSubmitDoneListener, OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("email", email));
        params.add(nv("password", password));
        params.add(nv("new_password", newPassword));

        NetCmdExecutor.postAsync(UrlGenerator.userChangePassword(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ResponseOnly responseOnly = null;
                try {
                    // ResponseOnly has no generic payload, so a plain class literal is enough and
                    // no TypeReference is needed.
                    responseOnly = JSON.parseObject(response, ResponseOnly.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    // Without this return, responseOnly would still be null and the check below
                    // would call onFailed a second time.
                    return;
                }

                if (responseOnly == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else {
                    // Only code 1 counts as success. For example, a reply with code 0 reaches the
                    // listener as onFailed(0, message).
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
                    // The handler's statusCode and error are dropped, so this failure looks the
                    // same to the listener as a parse failure.
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
