/*
 * Collects the values sent with each request: the user id and session id from the saved user info,
 * the current language, and the app version name and code.
 */
package com.melribex.brickguide.network;

import android.content.Context;

import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.util.AppUtils;

public class NetCmdHelper {

    /**
     * get basic params
     * @param context Context
     * @return Basic params
     */
    public static NetCmdBasicParams getBasicParams(Context context) {
        // Reads fresh values on every call, so a new login or language shows up in the next
        // result.
        NetCmdBasicParams basicParams = new NetCmdBasicParams();
        LGUser tmpUserInfo = LGUser.loadUserInfo(context);

        basicParams.userId = tmpUserInfo.getUserId();
        basicParams.sessionId = tmpUserInfo.getSessionId();
        basicParams.language = LString.getCurrLang();
        basicParams.appVerName = AppUtils.getVersionName(context);
        basicParams.appVerCode = AppUtils.getVersionCode(context);

        return basicParams;
    }
}
