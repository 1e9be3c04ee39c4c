/*
 * Fetches one page of messages for a user and hands the whole parsed reply to a single listener
 * that handles both outcomes. user_id, timestamp and page are appended to the common pairs from
 * initRequestData and posted to the messageQuery URL. The reply is parsed as
 * ResponsePageList<Message>. Code 1 calls onDone with the full reply object, including code and
 * message. Any other code, a parse exception, a null body or a transport failure calls onFailed.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Message;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMessageQuery extends CmdBase {
    /**
     * One listener carries both outcomes. Failures with no server reply arrive as -998 with a null
     * message, so implementations of onFailed must accept a null message.
     */
    public interface OnPostDoneListener {
        void onDone(ResponsePageList<Message> data);

        void onFailed(int error, String message);
    }

    public static final String TAG = "CmdMessageQuery";

    public static void post(NetCmdBasicParams basicParams, long userId, long timestamp, int page, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("user_id", userId));
        pairs.add(nv("timestamp", timestamp));
        pairs.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.messageQuery(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponsePageList responseBody = null;
                try {
                    // A parse exception is not printed here; it is reported straight away as -998
                    // and the callback returns.
                    responseBody = JSON.parseObject(resultString, new TypeReference<ResponsePageList<Message>>() {
                    });
                } catch (Exception e) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998, null);
                    }
                    return;
                }

                if(responseBody == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998, null);
                    }
                } else if(responseBody.code != 1) {
                    if(onPostedListener != null) {
                        onPostedListener.onFailed(responseBody.code, responseBody.message);
                    }
                } else {
                    if(onPostedListener != null) {
                        // The listener receives the raw ResponsePageList, so the page contents
                        // stay under its data field rather than being unwrapped here.
                        onPostedListener.onDone(responseBody);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if(onPostedListener != null) {
                    onPostedListener.onFailed(-998, null);
                }
            }
        });
    }
}
