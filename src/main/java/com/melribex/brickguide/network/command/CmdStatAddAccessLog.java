/*
 * Sends an access log entry for an item, fire and forget: there are no listeners, and both
 * response callbacks are empty, so the caller never learns whether the post succeeded. post adds
 * the user and version from params, the item and device details passed in, and the device brand
 * and SDK level from android.os.Build, then posts the pairs asynchronously.
 */
package com.melribex.brickguide.network.command;

import android.os.Build;

import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.NetCmdExecutor;
import com.melribex.brickguide.network.NetCmdResponseHandler;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class CmdStatAddAccessLog extends CmdBase{

    public static void post(final NetCmdBasicParams params,
                             final int itemType,
                             final int itemId,
                             final String itemValue,
                             final String deviceId,
                             final String deviceType,
                             final int appVerCodeValue,
                             final String appVerName){
        List<NameValuePair> pairs = initRequestData(params);
        // user_id and app_ver_code here are read from the shared params object, not passed in as
        // arguments.
        pairs.add(nv("user_id", params.userId));
        pairs.add(nv("app_ver_code", params.appVerCode));
        pairs.add(nv("item_type", itemType));
        pairs.add(nv("item_id", itemId));
        pairs.add(nv("item_value", itemValue));
        pairs.add(nv("device_id", deviceId));
        pairs.add(nv("device_type", deviceType));
        pairs.add(nv("app_ver_code", appVerCodeValue));
        pairs.add(nv("app_ver_name", appVerName));
        // Brand and SDK level are read from android.os.Build at call time; the caller does not
        // supply them.
        pairs.add(nv("dev_brand", Build.BRAND));
        pairs.add(nv("dev_sdk_ver", Build.VERSION.SDK_INT));
        NetCmdExecutor.postAsync(UrlGenerator.statAddAccessLog(),
                pairs,
                new NetCmdResponseHandler() {
                    // Both callbacks are deliberately empty: replies and failures are discarded,
                    // and nothing is retried.
                    @Override
                    public void onSuccess(final int statusCode, final String responseString) {
                    }
                    @Override
                    public void onFailure(final int statusCode, final Throwable error) {
                    }
                });
    }
}
