/*
 * Posts a sign-in request that carries only the shared basic parameters and reports the outcome
 * through two listeners. The reply is parsed into ResponseData<PointChangeOnlyData>. Code 1 passes
 * that data to onPostedListener. Any other code is routed through CmdBase's doPostFailed with the
 * server's code and message. Parse errors, a null parse result and transport failures use -998
 * with an empty message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.PointChangeOnlyData;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdUserSignIn extends CmdBase {
    public static void post(NetCmdBasicParams basicParams,
                                   final OnQueryDoneListener<PointChangeOnlyData> onPostedListener,
                                   final OnPostFailedListener onPostFailedListener) {
        // No command-specific fields are added; the endpoint alone identifies the action.
        List<NameValuePair> params = initRequestData(basicParams);

        NetCmdExecutor.postAsync(UrlGenerator.userSignin(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseText) {
                ResponseData<PointChangeOnlyData> res;
                try {
                    // The TypeReference keeps the generic argument so fastjson can fill
                    // PointChangeOnlyData rather than an untyped map.
                    res = JSON.parseObject(responseText, new TypeReference<ResponseData<PointChangeOnlyData>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                // A null result from parseObject counts as a malformed reply and is reported as
                // -998, the same code as a parse exception.
                if (res == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                } else if (res.code != 1) {
                    doPostFailed(onPostFailedListener, res.code, res.message);
                } else {
                    // The success listener may be null, in which case a successful reply has no
                    // effect.
                    if (onPostedListener != null) {
                        onPostedListener.onDone(res.data);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    doPostFailed(onPostFailedListener, -998, "");
                }
            }
        });
    }

}
