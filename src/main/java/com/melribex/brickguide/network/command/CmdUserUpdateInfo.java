/*
 * Sends a user's profile fields (id, email, nickname, mobile) to the update-info endpoint and
 * reports whether the server accepted them. post copies the fields from an LGUser into the shared
 * request parameters and posts them asynchronously. The reply carries no payload and is parsed
 * into ResponseOnly. Code 1 calls the submit listener with no arguments. Any other code passes the
 * server's code and message to the failure listener. Parse errors, a null parse result and
 * transport failures use -998 with an empty message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnSubmitDoneListener;
import com.melribex.brickguide.network.ResponseOnly;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdUserUpdateInfo extends CmdBase {
    public static void post(NetCmdBasicParams basicParams,
                                   LGUser user,
                                   final OnSubmitDoneListener onSubmitDoneListener,
                                   final OnPostFailedListener onPostFailedListener) {
        // user is dereferenced for each field, so it must be non-null; its fields are sent exactly
        // as they stand, with no check for empty values.
        List<NameValuePair> params = initRequestData(basicParams);
        params.add(nv("user_id", user.userId));
        params.add(nv("email", user.email));
        params.add(nv("nickname", user.nickname));
        params.add(nv("mobile", user.mobile));

        NetCmdExecutor.postAsync(UrlGenerator.userUpdateInfo(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseText) {
                ResponseOnly res;
                try {
                    // ResponseOnly has no type parameter, so a plain class literal is enough here,
                    // unlike the TypeReference used for replies that carry data.
                    res = JSON.parseObject(responseText, ResponseOnly.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }

                // parseObject can return null without throwing, so this case is reported as -998
                // just like a parse exception.
                if (res == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if (res.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(res.code, res.message);
                    }
                } else {
                    if (onSubmitDoneListener != null) {
                        // Success carries nothing back; the caller keeps its own copy of the
                        // updated user.
                        onSubmitDoneListener.onDone();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // Any HTTP or network failure becomes -998, with the status code and error
                // discarded.
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
