/*
 * Queries the recommendation score summary of one item for a given recommendation type and
 * delivers it as an RcdScore. post adds item_id, item_type and rcd_type to the shared request
 * pairs and posts them asynchronously. The handler parses ResponseData of RcdScore: a parse
 * exception or null result gives -998, a code other than 1 passes the server's code and message to
 * doPostFailed, and code 1 hands r.data to the done listener unchecked.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseData;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdRcdQueryScore extends CmdBase{


    public static class RcdScore {
        @JSONField(name = "rcd_score")
        public int rcdScore;
        @JSONField(name = "row_count")
        public int count;
        @JSONField(name = "rcd_rest")
        public int rcdRest;
        @JSONField(name = "sum_score")
        public int sumScore;
        @JSONField(name = "req_score")
        public int reqScore;
        @JSONField(name = "req_user_num")
        public int reqUserNum;
    }

    public static void post(final NetCmdBasicParams params,
                             final int itemType,
                             final int itemId,
                             final int rcdType,
                             OnQueryDoneListener<RcdScore> onPostedListener,
                             OnPostFailedListener onPostFailedListener){
        List<NameValuePair> pairs = initRequestData(params);
        // These keys are the same ones CmdRcdPost sends, minus the item name and description, so
        // one item is identified the same way in both commands.
        pairs.add(nv("item_id", itemId));
        pairs.add(nv("item_type", itemType));
        pairs.add(nv("rcd_type", rcdType));
        NetCmdExecutor.postAsync(UrlGenerator.recommendQueryScore(),
                pairs,
                new NetCmdResponseHandler() {
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                        ResponseData<RcdScore> r = null;
                        try {
                            // A parse exception is printed, reported as -998 with an empty
                            // message, and ends handling before the null check runs.
                            r = JSON.parseObject(responseString, new TypeReference<ResponseData<RcdScore>>(){});
                        }catch(Exception e){
                            e.printStackTrace();
                            doPostFailed(onPostFailedListener, -998, "");
                            return;
                        }
                        if(r == null) {
                            doPostFailed(onPostFailedListener, -998, "");
                        }else if(r.code != 1){
                            doPostFailed(onPostFailedListener, r.code, r.message);
                        }else if(onPostedListener != null){
                            onPostedListener.onDone(r.data);
                        }
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                        // Transport failures do not distinguish causes: statusCode and error are
                        // dropped in favour of -998.
                        if(onPostFailedListener != null){
                            doPostFailed(onPostFailedListener, -998, "");
                        }
                    }
                });
    }
}
