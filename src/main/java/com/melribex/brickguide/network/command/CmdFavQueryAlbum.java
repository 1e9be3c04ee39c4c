/*
 * Fetches the albums a user has favourited and hands back only the list. post sends a fixed
 * item_type of 3 and the user id to the favQueryUserSubscribed URL, then parses the reply as
 * ResponsePageList<Album>. On code 1 it passes data.data.list to the listener and drops the rest
 * of the page response. Parse, null and transport failures report -998, and server rejections
 * report their own code.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

// 拉取收藏相册列表
public class CmdFavQueryAlbum extends CmdBase {
    /**
     * onDone gets only the album list; the paging wrapper it came from is not passed on.
     */
    public interface OnPostDoneListener {
        void onDone(List<Album> result);
        void onFailed(int code);
    }

    public static class Data {
        public int count;
    }

    public static void post(final NetCmdBasicParams netCmdBasicParams,
                            int ownerId,
                            final OnPostDoneListener onPostedListener) {
        List<NameValuePair> params = initRequestData(netCmdBasicParams);

        // item type 3: album
        params.add(nv("item_type", 3));
        // ownerId is sent as user_id, and no page parameter is added to this request.
        params.add(nv("user_id", ownerId));

        NetCmdExecutor.postAsync(UrlGenerator.favQueryUserSubscribed(), params, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageList<Album> data;
                try {
                    // The TypeReference makes fastjson build Album elements inside the page list.
                    data = JSON.parseObject(content, new TypeReference<ResponsePageList<Album>>(){});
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

                // Only code 1 is success; other codes reach onFailed unchanged.
                if (data.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(data.code);
                    }
                    return;
                }

                if (onPostedListener != null) {
                    // Reads two levels down, the page object in data.data and then its list, and
                    // passes only that list to onDone.
                    onPostedListener.onDone(data.data.list);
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
}
