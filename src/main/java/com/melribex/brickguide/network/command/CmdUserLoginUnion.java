/*
 * Logs in through an identity given by a nickname, a unique id and an integer type, and delivers
 * the LGUser the server returns. post adds these as nickname, unique_id and reg_type to the base
 * parameters from initRequestData, then posts them asynchronously to the userLoginUnion URL. The
 * reply is parsed as a ResponseData of LGUser. onQueryDoneListener is called only when the code is
 * 1 and the data is non-null. A non-1 code is forwarded with the server's message. A parse
 * exception, a null parse result, missing data and a transport failure each report -998 with an
 * empty message.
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

public class CmdUserLoginUnion extends CmdBase {

    public static void post(NetCmdBasicParams basic, String nickname, String uniqueId, int type,
                            OnQueryDoneListener<LGUser> onQueryDoneListener, OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("nickname", nickname));
        params.add(nv("unique_id", uniqueId));
        // The type argument is sent unchanged under the key reg_type, and no range check is made
        // on it here.
        params.add(nv("reg_type", type));

        NetCmdExecutor.postAsync(UrlGenerator.userLoginUnion(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String response) {
                ResponseData<LGUser> responseData = null;
                try {
                    // The TypeReference subclass keeps LGUser at runtime so that data is built as
                    // an LGUser.
                    responseData = JSON.parseObject(response, new TypeReference<ResponseData<LGUser>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    // Returning here stops the null check below from reporting the same response
                    // twice.
                    return;
                }

                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else {
                    // Only code 1 counts as success, and the server's code and message are passed
                    // through for any other code.
                    if (responseData.code != 1) {
                        if (onPostFailedListener != null) {
                            onPostFailedListener.onFailed(responseData.code, responseData.message);
                        }
                    } else {
                        // Success also requires a user object, so a code-1 reply with null data
                        // becomes onFailed(-998, "").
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
                    // The handler's statusCode and error are not forwarded, so the listener cannot
                    // tell this case apart from a parse failure.
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });

    }
}
