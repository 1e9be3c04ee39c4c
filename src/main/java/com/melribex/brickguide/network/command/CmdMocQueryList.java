/*
 * Fetches one page of models filtered by level and sorted by a named field, then hands the whole
 * parsed reply to a query listener. page_size, page, level, sort_field and sort_order are appended
 * in that order after the common pairs from initRequestData and posted to the mocQueryModelList
 * URL. The reply is parsed as ResponsePageList<ModelInfo>, and code 1 calls
 * onPostedListener.onDone. Any other code, a parse exception, a null body or a transport failure
 * calls onPostFailedListener.onFailed directly, guarded by a null check.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMocQueryList extends CmdBase {
    public static final String TAG = "CmdMocQueryList";
    /**
     * ASC and DESC are the values for sortOrder. post sends whatever int it is given without
     * checking it against them, for example 1 goes out as sort_order 1.
     */
    public static final int ASC = 0;
    public static final int DESC = 1;

    /**
     * The arguments are not validated. pageSize, page, level, sortField and sortOrder each become
     * exactly one request pair as given.
     */
    public static void post(NetCmdBasicParams basicParams, long pageSize, int page, final int level,
                            final String sortField, final int sortOrder, final OnQueryDoneListener<ResponsePageList<ModelInfo>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("page_size", pageSize));
        pairs.add(nv("page", page));
        pairs.add(nv("level", level));
        pairs.add(nv("sort_field", sortField));
        pairs.add(nv("sort_order", sortOrder));

        NetCmdExecutor.postAsync(UrlGenerator.mocQueryModelList(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponsePageList responseBody = null;
                try {
                    // The TypeReference keeps ModelInfo as the element type, so fastjson builds
                    // ModelInfo objects rather than generic maps.
                    responseBody = JSON.parseObject(resultString, new TypeReference<ResponsePageList<ModelInfo>>(){});
                } catch (Exception e) {
                    if (onPostFailedListener != null) {
                        // A parse failure forwards the exception's message, which Java allows to
                        // be null. Here only a parse failure reports anything other than an empty
                        // or server-supplied message.
                        onPostFailedListener.onFailed(-998, e.getMessage());
                    }
                    return;
                }

                if(responseBody == null) {
                    if(onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if(responseBody.code != 1) {
                    if(onPostFailedListener != null) {
                        onPostFailedListener.onFailed(responseBody.code, responseBody.message);
                    }
                } else {
                    if(onPostedListener != null) {
                        // The full reply, not just its data, goes to the listener, matching its
                        // ResponsePageList<ModelInfo> type.
                        onPostedListener.onDone(responseBody);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if(onPostFailedListener != null) {
                    // statusCode and error are dropped; every transport failure reaches the
                    // listener as -998 with an empty message.
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
