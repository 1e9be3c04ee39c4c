/*
 * Sends one access-log record to the server with the page id, item id, query and the device's id,
 * model name and app version.
 */
package com.melribex.brickguide.manager;

import android.content.Context;

import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.command.CmdStatAddAccessLog;
import com.melribex.brickguide.util.DeviceInfo;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.AppUtils;

public class StatsHelper {

    public static void addAccessLog(Context context, int pageId, int itemId, String query) {
        // With no network connection nothing is sent or queued, so that access is never logged.
        if (NetUtils.isNetworkConnected(context)) {
            String deviceId = DeviceInfo.getDeviceId(context);
            String modelName = DeviceInfo.getDeviceName();
            int versionCode = AppUtils.getVersionCode(context);
            String versionName = AppUtils.getVersionName(context);
            CmdStatAddAccessLog.post(NetCmdHelper.getBasicParams(context), pageId, itemId, query,
                    deviceId, modelName, versionCode, versionName);
        }
    }
}
