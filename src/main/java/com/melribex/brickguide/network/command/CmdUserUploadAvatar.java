/*
 * Uploads a user's avatar image as a multipart POST and returns the link the server assigns to it.
 * post puts user_id among the shared request parameters and adds one file part. That part is named
 * "avatar" and always declared as image/jpeg. Both are handed to the postAsync overload that takes
 * file parts. The reply is parsed into ResponseData<Data>. Code 1 hands Data, holding the avatar
 * link, to the done listener. Any other code passes the server's code and message to the failure
 * listener. Parse errors, a null parse result and transport failures use -998 with an empty
 * message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.network.NameFilePart;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.util.FilenameUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CmdUserUploadAvatar extends CmdBase {
    /**
     * Payload of a successful upload: the avatar's link, read from the avatar_link JSON key.
     */
    public static class Data {
        @JSONField(name = "avatar_link")
        public String avatarLink;
    }
    public static void post(NetCmdBasicParams basicParams, int userId,
                                   File avatarFile,
                                   final OnQueryDoneListener<Data> onQueryDoneListener,
                                   final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basicParams);
        // The user id travels as an ordinary form field next to the file part, not inside it.
        params.add(nv("user_id", userId));

        List<NameFilePart> files = new ArrayList<>();
        // avatarFile must be non-null. The part's file name comes from the file's own name, and
        // its content type is fixed to image/jpeg whatever the file holds.
        files.add(new NameFilePart("avatar", FilenameUtils.getName(avatarFile.getName()), "image/jpeg", avatarFile));

        // This overload adds the files list, so the request is sent with file parts rather than as
        // plain form fields only.
        NetCmdExecutor.postAsync(UrlGenerator.userUpdateAvatar(), params, files, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseText) {
                ResponseData<Data> res;
                try {
                    // The TypeReference keeps the generic argument so fastjson fills Data inside
                    // ResponseData.
                    res = JSON.parseObject(responseText, new TypeReference<ResponseData<Data>>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                    return;
                }

                // A null parse result is treated like a parse exception and reported as -998.
                if (res == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if (res.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(res.code, res.message);
                    }
                } else {
                    if (onQueryDoneListener != null) {
                        onQueryDoneListener.onDone(res.data);
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Throwable error) {
                // statusCode and error are dropped, so every transport failure reads as -998.
                if (onPostFailedListener != null) {
                    onPostFailedListener.onFailed(-998, "");
                }
            }
        });
    }
}
