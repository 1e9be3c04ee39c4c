/*
 * Asks the server for update information about this app's package and delivers an UpdateInfo, or
 * reports a failure. post adds the package name to the shared request pairs and posts them
 * asynchronously. The handler parses ResponseData of UpdateInfo. Code 1 with data is success; an
 * unparsed reply or missing data gives -998; any other code passes through with the server
 * message. Null listeners drop their outcome.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.UpdateInfo;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdQueryVersion extends CmdBase{
    private static final String TAG = "CmdQueryVersion";


    public static void post(final NetCmdBasicParams params,
                             final OnQueryDoneListener<UpdateInfo> onPostedListener,
                             final OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        // The package name is a fixed string literal rather than one read from the running app, so
        // the request always names this one package.
        pairs.add(nv("pkg_name", "com.melribex.brickguide"));
        NetCmdExecutor.postAsync(UrlGenerator.queryAppVersion(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseData<UpdateInfo> r = null;
                        try {
                            // TypeReference preserves the UpdateInfo type argument for fastjson.
                            // Exceptions are ignored, leaving r null for the check below.
                            r = JSON.parseObject(responseString, new TypeReference<ResponseData<UpdateInfo>>(){});
                        }catch(Exception e){
                            // handled below as a null response
                        }
                        // For example, a reply that cannot be parsed gives onFailed(-998, ""),
                        // while {"code":1} with no data gives onFailed(-998, message) with
                        // whatever message the server sent.
                        if(r == null) {
                            if(onPostFailedListener != null) {
                                onPostFailedListener.onFailed(-998, "");
                            }
                        }else if(r.code != 1){
                            if(onPostFailedListener != null) {
                                onPostFailedListener.onFailed(r.code, r.message);
                            }
                        }else if(r.data == null){
                            if(onPostFailedListener != null) {
                                onPostFailedListener.onFailed(-998, r.message);
                            }
                        }else {
                            if(onPostedListener != null) {
                                onPostedListener.onDone(r.data);
                            }
                        }
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                        // Network-level failures forward statusCode and the Throwable's message,
                        // or "" when there is no Throwable.
                        if(onPostFailedListener != null) {
                            onPostFailedListener.onFailed(statusCode, error == null?"":error.getMessage());
                        }
                    }
                });
    }
}
