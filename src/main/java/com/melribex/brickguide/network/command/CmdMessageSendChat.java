/*
 * Sends one chat message to the receiver given by receiverId and returns the reply's data to a
 * single listener that handles both outcomes. receiver_id and content are appended to the common
 * pairs from initRequestData and posted to the messageSendChat URL. The reply is parsed as
 * ResponseData<Data>. Code 1 calls onDone with that Data. A non-1 code calls onFailed with the
 * server's code and message, and a parse exception, null body or transport failure calls onFailed
 * with -998 and a null message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdMessageSendChat extends CmdBase {
    /**
     * Payload of a successful reply; fastjson fills id and timestamp from the reply's data object.
     */
    public static class Data {
        public int id;
        public long timestamp;
    }

    /**
     * Failures without a server reply arrive as -998 with a null message, so onFailed must accept
     * a null message.
     */
    public interface OnPostDoneListener {
        void onDone(Data data);

        void onFailed(int error, String message);
    }

    public static void post(NetCmdBasicParams basicParams, long receiverId, String content, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> pairs = initRequestData(basicParams);
        pairs.add(nv("receiver_id", receiverId));
        pairs.add(nv("content", content));

        NetCmdExecutor.postAsync(UrlGenerator.messageSendChat(), pairs, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String resultString) {
                ResponseData responseBody = null;
                try {
                    // The TypeReference makes fastjson build data as a Data instance. That is what
                    // lets the later (Data) cast succeed even though responseBody is declared as a
                    // raw ResponseData.
                    responseBody = JSON.parseObject(resultString, new TypeReference<ResponseData<Data>>(){});
                } catch (Exception e) {
                    e.printStackTrace();
                    if(onPostedListener != null) {
                        onPostedListener.onFailed(-998, null);
                    }
                    return;
                }

                if(responseBody == null) {
                    if(onPostedListener != null) {
                        onPostedListener.onFailed(-998, null);
                    }
                } else if(responseBody.code != 1) {
                    if(onPostedListener != null) {
                        onPostedListener.onFailed(responseBody.code, responseBody.message);
                    }
                } else {
                    if(onPostedListener != null) {
                        // data may be null if the server sent code 1 without a data object; it is
                        // passed on without a check.
                        onPostedListener.onDone((Data) responseBody.data);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if(onPostedListener != null) {
                    // statusCode and error are dropped; every transport failure looks the same to
                    // the listener.
                    onPostedListener.onFailed(-998, null);
                }
            }
        });
    }
}
