/*
 * Looks up one user by an int id and delivers a SimpleUser. Unlike the files that take two
 * listeners, the result goes through the nested OnPostDoneListener, which handles both outcomes
 * and reports failures as a bare code with no message. post adds user_id to the base parameters
 * from initRequestData and posts them asynchronously to the userQuery URL. The reply is parsed as
 * a ResponseData of SimpleUser. onDone is called only for code 1 with non-null data. A non-1 code
 * goes to onFailed with the server's code. A parse exception, a null parse result, missing data
 * and a transport failure each go to onFailed(-998).
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.SimpleUser;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdUserQuery extends CmdBase {

    public static final String TAG = "CmdAlbumModify";

    /**
     * One callback carries both outcomes. onFailed receives either the server's code or -998 and
     * never receives the server's message text.
     */
    public interface OnPostDoneListener {
        public void onDone(SimpleUser album);

        public void onFailed(int errorCode);
    }


    public static class Data {
        public int id;

    }

    public static void post(NetCmdBasicParams basic, int userId, final OnPostDoneListener onPostedListener) {

        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("user_id", userId));

        NetCmdExecutor.postAsync(UrlGenerator.userQuery(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ResponseData<SimpleUser> responseData = null;
                try {
                    // The anonymous TypeReference keeps SimpleUser as the runtime type argument of
                    // ResponseData, so data is parsed into that class.
                    responseData = JSON.parseObject(response,
                            new TypeReference<ResponseData<SimpleUser>>() {
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    // Returning here keeps the null check below from calling onFailed a second
                    // time for the same response.
                    return;
                }

                if (responseData == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                } else {
                    // Only code 1 is success. Because onFailed has no message parameter, only the
                    // code of a rejection reaches the caller.
                    if (responseData.code != 1) {
                        if (onPostedListener != null) {
                            onPostedListener.onFailed(responseData.code);
                        }
                    } else {
                        // A code-1 reply without a user is still a failure, so onDone never
                        // receives null.
                        if (responseData.data == null) {
                            if (onPostedListener != null) {
                                onPostedListener.onFailed(-998);
                            }
                        } else {
                            if (onPostedListener != null) {
                                onPostedListener.onDone(responseData.data);
                            }
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostedListener != null) {
                    // statusCode and error are dropped, so transport failures arrive as -998 like
                    // parse failures.
                    onPostedListener.onFailed(-998);
                }
            }
        });

    }
}
