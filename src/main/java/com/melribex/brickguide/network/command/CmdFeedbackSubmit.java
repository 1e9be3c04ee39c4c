/*
 * Submits one feedback message with its contact, app and device details and returns the id and
 * timestamp the server assigns. Every field of FeedbackExt is copied into the request under the
 * server's own key names after the initRequestData fields. The call is then posted asynchronously.
 * In the reply handler, unparsable JSON and a null result report -998 with an empty message. A
 * non-1 code reports the server's code and message. Code 1 without data reports -998 with that
 * message, and a full success passes Data to onPostedListener. Transport failures report the HTTP
 * status and the error message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.FeedbackExt;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdFeedbackSubmit extends CmdBase {
    /**
     * Reply payload: the id and timestamp given to the stored feedback.
     */
    public static class Data {
        public int id;
        public long timestamp;
    }

    /**
     * ext is dereferenced at once, so it must not be null, while both listeners are optional.
     */
    public static void post(NetCmdBasicParams pb, FeedbackExt ext, final OnQueryDoneListener<Data> onPostedListener, final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        nvList.add(nv("user_id", ext.userId));
        nvList.add(nv("email", ext.email));
        nvList.add(nv("mobile", ext.mobile));
        nvList.add(nv("app_name", ext.appName));
        // Key names differ from field names in places: appVer is sent as app_ver_code, next to
        // appVerName sent as app_ver_name.
        nvList.add(nv("app_ver_code", ext.appVer));
        nvList.add(nv("app_ver_name", ext.appVerName));
        nvList.add(nv("dev_os_name", ext.devOsName));
        nvList.add(nv("dev_os_ver", ext.devOsVer));
        nvList.add(nv("dev_model", ext.devModel));
        nvList.add(nv("dev_brand", ext.devBrand));
        nvList.add(nv("dev_sdk_ver", ext.devSdkVer));
        nvList.add(nv("dev_uuid", ext.devUuid));
        // The message body goes last; all fields are appended without checks, so null or empty
        // values are passed to nv as they are.
        nvList.add(nv("content", ext.content));

        NetCmdExecutor.postAsync(UrlGenerator.feedbackUserSubmit(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponseData<Data> rsp = null;
                try {
                    rsp = JSON.parseObject(responseString, new TypeReference<ResponseData<Data>>() {});
                } catch (Exception e1) {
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
                    // A code of 1 whose data is missing is still a failure, since the caller
                    // expects an id and timestamp.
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
                    // Here the HTTP status code takes the place of -998, and a null Throwable
                    // gives an empty message.
                    onPostFailedListener.onFailed(statusCode, error == null ? "" : error.getMessage());
                }
            }
        });
    }
}
