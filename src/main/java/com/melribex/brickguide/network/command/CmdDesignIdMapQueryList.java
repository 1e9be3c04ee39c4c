/*
 * Fetches one page of design id mappings, sending a timestamp and a page number with the common
 * parameters. post posts to the queryDesignIdMaps URL and parses the reply as
 * ResponsePageList<DesignIdMap>. On code 1 it hands the inner page object, not the outer wrapper,
 * to an OnQueryDoneListener. Failures go through CmdBase.doPostFailed: -998 for parse, null or
 * transport problems, and the server's code and message otherwise.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.DesignIdMap;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

// 查询设计id映射
public class CmdDesignIdMapQueryList extends CmdBase {
    /**
     * The success listener is typed on ResponsePageList.Data, so it gets the page object that sits
     * inside the response wrapper.
     */
    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            final long timestamp,
                            final int page,
                            final OnQueryDoneListener<ResponsePageList.Data<DesignIdMap>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("timestamp", timestamp));
        params.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.queryDesignIdMaps(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<DesignIdMap> data;
                try {
                    // The TypeReference keeps the DesignIdMap element type for fastjson.
                    data = JSON.parseObject(content, new TypeReference<ResponsePageList<DesignIdMap>>() {});
                }catch (Exception e) {
                    e.printStackTrace();
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (data == null) {
                    doPostFailed(onPostFailedListener, -998, "");
                    return;
                }

                if (data.code != 1) {
                    // A rejection passes on the server's code and message unchanged.
                    doPostFailed(onPostFailedListener, data.code, data.message);
                    return;
                }

                if (onPostedListener != null) {
                    // data.data is the inner page object; the wrapper's code and message are not
                    // passed on.
                    onPostedListener.onDone(data.data);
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
