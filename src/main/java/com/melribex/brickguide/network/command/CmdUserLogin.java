/*
 * Logs in with email and password and delivers the LGUser the server returns. post adds both
 * credentials to the base parameters from initRequestData and posts them asynchronously to the
 * userLogin URL. The handler parses a ResponseData of LGUser, and onQueryDoneListener is called
 * only when the code is 1 and the data is present. Every other outcome goes to
 * onPostFailedListener. A non-1 code passes the server's code and message. A parse exception, a
 * null parse result, missing data and a transport failure each pass -998 with an empty message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdUserLogin extends CmdBase {

    public static void post(NetCmdBasicParams basic, String email, String password,
                            OnQueryDoneListener<LGUser> onQueryDoneListener, OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("email", email));
        params.add(nv("password", password));
        NetCmdExecutor.postAsync(UrlGenerator.userLogin(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ResponseData<LGUser> responseData = null;
                try {
                    // The TypeReference subclass keeps LGUser as the runtime type argument, so
                    // data is built as an LGUser.
                    responseData = JSON.parseObject(response, new TypeReference<ResponseData<LGUser>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    // Returning here keeps the null check below from reporting this response a
                    // second time.
                    return;
                }

                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else {
                    // Any code other than 1 is a server-side rejection and carries the server's
                    // own code and message.
                    if (responseData.code != 1) {
                        if (onPostFailedListener != null) {
                            onPostFailedListener.onFailed(responseData.code, responseData.message);
                        }
                    } else {
                        // A code-1 reply without a user object is still reported as -998, so
                        // onDone is never called with null.
                        if (responseData.data == null) {
                            if (onPostFailedListener != null) {
                                onPostFailedListener.onFailed(-998, "");
                            }
                        } else {
                            if (onQueryDoneListener != null) {
                                onQueryDoneListener.onDone(responseData.data);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // statusCode and error are discarded here, so a transport failure looks the
                    // same as a parse failure.
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
