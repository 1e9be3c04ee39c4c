/*
 * Requests one user's subscriptions of item type 3 without blocking and delivers them as a list of
 * Album objects. The request carries the common fields from initRequestData plus item_type and
 * user_id, and it goes to the shared subscription query URL. Parsing happens in the response
 * handler. An exception or a null result maps to onFailed(-998), and so does a transport failure.
 * A non-1 code goes to onFailed unchanged, while code 1 passes data.list to onDone.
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

public class CmdFavQueryUser extends CmdBase {
    public interface OnPostDoneListener {
        void onDone(List<Album> modelList);
        void onFailed(int code);
    }


    public static class Data {
        public int count;
    }

    public static void post(NetCmdBasicParams pb, int userId, final OnPostDoneListener onPostedListener) {
        List<NameValuePair> nvList = initRequestData(pb);
        // Item type 3 is sent here, and the reply list is read as Album; the paired query commands
        // use 1 and 2.
        nvList.add(nv("item_type", 3));
        nvList.add(nv("user_id", userId));

        NetCmdExecutor.postAsync(UrlGenerator.favQueryUserSubscribed(), nvList, new NetCmdResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                ResponsePageList<Album> jrsp = null;
                try {
                    // Without the TypeReference the generic element type would be erased and the
                    // list would not hold Album instances.
                    jrsp = JSON.parseObject(responseString, new TypeReference<ResponsePageList<Album>>() {});
                } catch (Exception e) {
                    e.printStackTrace();
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }

                if (jrsp == null) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(-998);
                    }
                    return;
                }
                // For example, a reply with code 5 calls onFailed(5), and only code 1 reaches
                // onDone.
                if (jrsp.code != 1) {
                    if (onPostedListener != null) {
                        onPostedListener.onFailed(jrsp.code);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(jrsp.data.list);
                    }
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
