/*
 * Registers a new account by posting an email and password to the register endpoint, and reports
 * the server's JSON reply through one of two callbacks. post starts from the shared request fields
 * built by initRequestData, appends the credentials, and hands them to NetCmdExecutor.postAsync.
 * The reply is parsed into ResponseData<Data>. Code 1 delivers the parsed data to the done
 * listener. Any other code goes to the failure listener with the server's own code and message.
 * Parse errors, a null parse result and transport failures are all reported as -998 with an empty
 * message. A null listener simply drops its outcome.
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

public class CmdUserRegister extends CmdBase {
    /**
     * Payload of a successful registration: the new user's id and a session id, read from the
     * snake_case JSON keys named in the annotations.
     */
    public static class Data {
        @JSONField(name = "user_id")
        public int userId;
        @JSONField(name = "session_id")
        public String sessionId;
    }

    public static void post(NetCmdBasicParams basicParams, String email,
                                   String password,
                                   final OnQueryDoneListener<Data> onQueryDoneListener,
                                   final OnPostFailedListener onPostFailedListener) {
        // initRequestData supplies the fields every command shares, so only the command-specific
        // pairs are appended here.
        List<NameValuePair> params = initRequestData(basicParams);
        params.add(nv("email", email));
        params.add(nv("password", password));

        NetCmdExecutor.postAsync(UrlGenerator.userRegister(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseText) {
                ResponseData<Data> res;
                try {
                    // The anonymous TypeReference subclass keeps the full generic type, so
                    // fastjson builds a Data object inside ResponseData instead of a generic map.
                    res = JSON.parseObject(responseText, new TypeReference<ResponseData<Data>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }

                // parseObject can return null, for example for a body that is the JSON literal
                // null, so this is checked before code is read.
                if (res == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if (res.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(res.code, res.message);
                    }
                } else {
                    if (onQueryDoneListener != null) {
                        onQueryDoneListener.onDone(res.data);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // statusCode and error are ignored, so HTTP and network failures reach the caller
                // as the same -998 code as a malformed reply.
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
