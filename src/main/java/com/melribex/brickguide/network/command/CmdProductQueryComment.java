/*
 * Requests one page of comments for a product, together with a small summary that the nested Info
 * class receives. The reply is parsed as ResponsePageInfoList<ModelComment, Info>, with Info as
 * the second type argument. One listener is called per reply. Parse exceptions are swallowed
 * without logging and surface only as a null result. Transport failures pass on the executor's
 * code and the throwable's message instead of a fixed code.
 */
package com.melribex.brickguide.network.command;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.annotation.JSONField;
import com.melribex.brickguide.entity.ModelComment;
import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.OnPostFailedListener;
import com.melribex.brickguide.network.OnQueryDoneListener;
import com.melribex.brickguide.network.ResponsePageInfoList;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

/**
 * Query specific product's comment(评论).
 */
public class CmdProductQueryComment extends CmdBase {

    private static final String TAG = "CmdProductQueryComment";

    public static void post(NetCmdBasicParams basicParams, int productId, int page,
                            final OnQueryDoneListener<ResponsePageInfoList.Data<ModelComment, Info>> onPostedListener,
                            final OnPostFailedListener onPostFailedListener) {
        List<NameValuePair> requestData = initRequestData(basicParams);

        // Both the product id and the page number are sent as given, with no range checks in this
        // method.
        requestData.add(nv("product_id", productId));
        requestData.add(nv("page", page));

        String queryUrl = UrlGenerator.productQueryComment2();

        NetCmdExecutor.postAsync(queryUrl, requestData, new NetCmdResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String content) {
                ResponsePageInfoList<ModelComment, Info> responseData = null;

                try {
                    // The TypeReference carries both type arguments, so the list elements become
                    // ModelComment and the summary becomes Info rather than generic JSON objects.
                    responseData = JSON.parseObject(content, new TypeReference<ResponsePageInfoList<ModelComment, Info>>(){});

                } catch (Exception ex) {
                    // a parse failure leaves responseData null and is reported below
                }

                // The checks run in this order: a null result (including any parse exception),
                // then a code other than 1, then missing data. Each of these fails, and only code
                // 1 with data reaches onDone.
                if (responseData == null) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(-998, "");
                    }
                } else if (responseData.code != 1) {
                    if (onPostFailedListener != null) {
                        onPostFailedListener.onFailed(responseData.code, responseData.message);
                    }
                } else if (responseData.data == null) {
                    if (onPostFailedListener != null) {
                        // A code-1 reply without data reports -998 but keeps the server's message,
                        // whereas a null result reports an empty message.
                        onPostFailedListener.onFailed(-998, responseData.message);
                    }
                } else {
                    if (onPostedListener != null) {
                        onPostedListener.onDone(responseData.data);
                    }
                }
            }

            @Override
            public void onFailure(int i, Throwable throwable) {
                if (onPostFailedListener != null) {
                    // Here the executor's own code i is reported. The message is the throwable's,
                    // or an empty string when the throwable is null, although getMessage itself
                    // can still return null.
                    onPostFailedListener.onFailed(i, (throwable == null) ? "" : throwable.getMessage());
                }
            }
        });
    }

    /**
     * Summary values that fastjson fills from the reply next to the comment list. It reaches the
     * caller as the second type argument of ResponsePageInfoList.Data.
     */
    public static class Info {

        /**
         * The JSON key rate_times differs from the Java field name, so the annotation maps it
         * explicitly. rating below binds by its own name.
         */
        @JSONField(name = "rate_times")
        public int rateTimes;

        public float rating;
    }
}
