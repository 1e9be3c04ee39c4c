/*
 * Retrieves a page of recent comment activity in two forms that send the same request. post works
 * asynchronously and reports through OnPostDoneListener, while postDirect blocks on
 * NetCmdExecutor.postDirect and either returns the parsed page or throws NetCmdException. Both add
 * timestamp and page to the common parameters, parse into ResponsePageList<DynamicData>, and treat
 * only server code 1 as success. Local failures become -998 and other server codes pass through;
 * post delivers them as a listener argument, and postDirect throws them as the exception's code.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdException;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.io.IOException;
import java.util.List;

// 拉取最近评论列表
public class CmdCommentQueryDynamic extends CmdBase {
    /**
     * Used only by post; postDirect reports through its return value or a thrown NetCmdException.
     */
    public interface OnPostDoneListener {
        void onDone(ResponsePageList<DynamicData> result);
        void onFailed(int code);
    }

    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            long timestamp,
                            int page,
                            final OnPostDoneListener onPostedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("timestamp", timestamp));
        params.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.commentQueryDynamic(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<DynamicData> data;
                try {
                    // The TypeReference subclass carries the DynamicData element type through to
                    // fastjson.
                    data = JSON.parseObject(content, new TypeReference<ResponsePageList<DynamicData>>(){});
                }catch (Exception e) {
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                if (data == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                // A code other than 1 goes to onFailed unchanged, the same value postDirect would
                // throw.
                if (data.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(data.code);
                    }
                    return;
                }

                if (onPostedListener != null) {
                    onPostedListener.onDone(data);
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostedListener != null) {
                    onPostedListener.onFailed(-998);
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the reply arrives, then runs the same checks as post in the
     * same order, so both forms give the same code for the same reply.
     */
    public static ResponsePageList<DynamicData> postDirect(final NetCmdBasicParams netCmdBasicParams,
                            long timestamp,
                            int page) throws NetCmdException {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        params.add(nv("timestamp", timestamp));
        params.add(nv("page", page));

        String url = UrlGenerator.commentQueryDynamic();
        String content;
        try {
            content = NetCmdExecutor.postDirect(url, params);
        } catch (IOException e) {
            e.printStackTrace();
            throw new NetCmdException(-998);
        }

        ResponsePageList<DynamicData> data;
        try {
            data = JSON.parseObject(content, new TypeReference<ResponsePageList<DynamicData>>(){});
        }catch (Exception e) {
            throw new NetCmdException(-998);
        }

        if (data == null) {
            throw new NetCmdException(-998);
        }

        if (data.code != 1) {
            // A server code such as 3 surfaces as NetCmdException(3), so callers see the value
            // post would pass to onFailed.
            throw new NetCmdException(data.code);
        }

        // Returns the whole wrapper, as post does through onDone.
        return data;
    }
}
