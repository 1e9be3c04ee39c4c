// Stand-in for the GDT ads SDK (com.qq.e, not served by any registry here): only the members this
// app calls. Ads are not rebuilt: no ad is ever shown and no reward is ever given.
package com.qq.e.comm.managers;

import android.content.Context;

/**
 * SDK set-up entry point.
 */
public class GDTAdSdk {

    /**
     * Would register the app id with the ad service; there is no ad service, so it does nothing.
     */
    public static void init(Context context, String appId) {
    }
}
