/*
 * Fetches the list of UserIndex entries that the userQueryFanList endpoint returns for one user
 * id. post adds user_id to the base parameters from initRequestData and posts them asynchronously.
 * The reply is parsed as a ResponseList of UserIndex, and the list goes to onQueryDoneListener
 * only when the code is 1 and the list is non-null. A non-1 code passes the server's code and
 * message. A null list passes -998 with the server's message. An unreadable body passes -998 with
 * an empty message. A transport failure passes the handler's own statusCode and the error's
 * message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.UserIndex;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdUserQueryFanList extends CmdBase {
    public static void post(NetCmdBasicParams basic, long userId,
                            OnQueryDoneListener<List<UserIndex>> onQueryDoneListener, OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("user_id", userId));
        NetCmdExecutor.postAsync(UrlGenerator.userQueryFanList(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ResponseList<UserIndex> responseData = null;
                try {
                    // The TypeReference subclass keeps UserIndex as the element type at runtime,
                    // so the list holds UserIndex objects.
                    responseData = JSON.parseObject(response, new TypeReference<ResponseList<UserIndex>>() {
                    });
                } catch (Exception e) {
                    // a parse error leaves responseData null and is reported below
                }

                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else {
                    // Any code other than 1 is forwarded unchanged with the server's message.
                    if (responseData.code != 1) {
                        if (onPostFailedListener != null) {
                            onPostFailedListener.onFailed(responseData.code, responseData.message);
                        }
                    } else {
                        // An empty list is still non-null and goes to onDone. Only a missing list
                        // is a failure, and it keeps the server's message because the reply itself
                        // was readable.
                        if (responseData.data == null) {
                            if (onPostFailedListener != null) {
                                onPostFailedListener.onFailed(-998, responseData.message);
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
                    // This path passes the handler's statusCode and the error text, with "" when
                    // error is null, instead of -998.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });

    }
}
