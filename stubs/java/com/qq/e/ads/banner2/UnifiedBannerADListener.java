// Stand-in for the GDT ads SDK (com.qq.e, not served by any registry here): only the members this
// app calls. Ads are not rebuilt: no ad is ever shown and no reward is ever given.
package com.qq.e.ads.banner2;

import com.qq.e.comm.util.AdError;

/**
 * Told what happens to a banner ad. This stand-in only ever calls onNoAD.
 */
public interface UnifiedBannerADListener {
    /** No ad could be loaded. */
    void onNoAD(AdError error);

    /** An ad was received. */
    void onADReceive();

    /** The ad was shown. */
    void onADExposure();

    /** The ad was closed. */
    void onADClosed();

    /** The ad was clicked. */
    void onADClicked();

    /** The ad opened another app. */
    void onADLeftApplication();
}
