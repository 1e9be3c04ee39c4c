/*
 * Posts a paged theme query and turns the JSON reply into a callback. post takes the base
 * parameters from initRequestData, appends timestamp and page, and sends them asynchronously to
 * the queryThemes2 URL. The success lambda parses the body as a ResponsePageList of LegoTheme, and
 * only code 1 hands its data to onQueryDoneListener. A parse exception, a null parse result and a
 * transport failure each go to doPostFailed with -998. Any other server code goes to doPostFailed
 * with the server's code and message.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdThemeQueryList extends CmdBase {

    public static void post(NetCmdBasicParams basic, long timestamp, int page,
                            final OnQueryDoneListener<ResponsePageList.Data<LegoTheme>> onQueryDoneListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> params = initRequestData(basic);
        params.add(nv("timestamp", timestamp));
        params.add(nv("page", page));

        NetCmdExecutor.postAsync(UrlGenerator.queryThemes2(), params, (statusCode, response) -> {
            ResponsePageList<LegoTheme> responseThemes = null;
            try {
                // The anonymous TypeReference subclass keeps the LegoTheme type argument at
                // runtime, so fastjson builds LegoTheme items instead of plain JSON objects.
                responseThemes = JSON.parseObject(response, new TypeReference<ResponsePageList<LegoTheme>>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
                // This path passes the exception's message on, where the null-result and transport
                // paths pass an empty string.
                doPostFailed(onPostFailedListener, -998, e.getMessage());
                // Returning here stops the null check below from reporting the same response a
                // second time.
                return;
            }

            if (responseThemes == null) {
                doPostFailed(onPostFailedListener, -998, "");
            } else {
                if (responseThemes.code != 1) {
                    doPostFailed(onPostFailedListener, responseThemes.code, responseThemes.message);
                } else {
                    if (onQueryDoneListener != null) {
                        // data goes to the listener without a null check, so a code-1 reply with
                        // no data arrives as onDone(null).
                        onQueryDoneListener.onDone(responseThemes.data);
                    }
                }
            }
        }, (statusCode, error) -> {
            if (onPostFailedListener != null) {
                // statusCode and error are not forwarded, so every transport failure reports -998
                // with an empty message.
                doPostFailed(onPostFailedListener, -998, "");
            }
        });
    }
}
