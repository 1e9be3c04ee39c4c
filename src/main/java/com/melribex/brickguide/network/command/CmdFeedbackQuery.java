/*
 * Loads one user's feedback entries asynchronously, sending user_id and timestamp on top of the
 * initRequestData fields. Two listeners split the outcome: onPostedListener receives the Feedback
 * list, and onPostFailedListener receives a code together with a message. A parse exception is
 * swallowed, so it falls into the null check and reports -998 with an empty message. A non-1
 * server code comes with the server's message. Code 1 with no data reports -998 with that message.
 * A transport failure reports the HTTP status code and the error's message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Feedback;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdFeedbackQuery extends CmdBase {
    private static final String TAG = "CmdFeedbackQuery";


    /**
     * Either listener may be null, and each one is checked before use, so a caller may listen for
     * only success or only failure.
     */
    public static void post(NetCmdBasicParams pb, int userId, long timestamp, final OnQueryDoneListener<List<Feedback>> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        nvList.add(nv("user_id", userId));
        // The timestamp is sent unchanged as a long, so the server alone decides how it filters or
        // pages the entries.
        nvList.add(nv("timestamp", timestamp));

        NetCmdExecutor.postAsync(UrlGenerator.feedbackUserQuery(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponseList<Feedback> rsp = null;
                try {
                    rsp = JSON.parseObject(responseString, new TypeReference<ResponseList<Feedback>>() {});
                } catch (Exception e) {
                    // unparsable response is reported below as a null response
                }

                if (rsp == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }
                if (rsp.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(rsp.code, rsp.message);
                    }
                } else {
                    // Code 1 alone is not enough: a success reply must also carry a list, or it is
                    // reported as -998 with the server's message.
                    if (rsp.data == null) {
                        if (onPostFailedListener != null) {
                            onPostFailedListener.onFailed(-998, rsp.message);
                        }
                    } else {
                        if (onPostedListener != null) {
                            onPostedListener.onDone(rsp.data);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                if (onPostFailedListener != null) {
                    // Unlike the other failure paths, this one passes the real status code, and it
                    // uses "" when no Throwable is supplied.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }
}
