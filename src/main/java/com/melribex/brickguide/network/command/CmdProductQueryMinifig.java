/*
 * Queries the minifigs of one set, identified by its set number, and returns them as a list of
 * Minifig. The common fields plus the set number are posted asynchronously. The two lambdas passed
 * to postAsync handle the reply and a failed request in place of a NetCmdResponseHandler object.
 * Parse errors, null results and codes other than 1 go through doPostFailed, and anything else
 * goes to the done listener.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.Minifig;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponseList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

/**
 * Query product minifigs.
 */
public class CmdProductQueryMinifig extends CmdBase {

    public static void post(NetCmdBasicParams basicParams, String setNumber,
                            final OnQueryDoneListener<List<Minifig>> onQueryDoneListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> data = initRequestData(basicParams);

        data.add(nv("set_number", setNumber));

        String queryUrl = UrlGenerator.productQueryMinifig();

        // The first lambda takes the status code and body text. The second lambda, further down,
        // takes a code and a throwable.
        NetCmdExecutor.postAsync(queryUrl, data, (statusCode, content) -> {

            ResponseList<Minifig> responseData = null;

            try {
                responseData = JSON.parseObject(content, new TypeReference<ResponseList<Minifig>>() {});

            } catch (Exception ex) {
                ex.printStackTrace();
                // Unlike the other commands, this one passes the exception's message rather than
                // an empty string, and that message can be null.
                doPostFailed(onPostFailedListener, -998, ex.getMessage());
                return;
            }

            if (responseData == null) {
                doPostFailed(onPostFailedListener, -998, "");

            } else if (responseData.code != 1) {
                // Any code other than 1 carries the server's own code and message.
                doPostFailed(onPostFailedListener, responseData.code, responseData.message);

            } else {
                if (onQueryDoneListener != null) {
                    // There is no null check on data, so a code-1 reply without a list calls
                    // onDone(null).
                    onQueryDoneListener.onDone(responseData.data);
                }
            }

        }, (i, throwable) -> {

            if (onPostFailedListener != null) {
                // Request failures ignore the code and throwable and report -998 with an empty
                // message.
                doPostFailed(onPostFailedListener, -998, "");
            }

        });
    }
}
