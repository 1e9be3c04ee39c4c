// Stand-in for the GDT ads SDK (com.qq.e, not served by any registry here): only the members this
// app calls. Ads are not rebuilt: no ad is ever shown and no reward is ever given.
package com.qq.e.ads.rewardvideo;

import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * Told what happens to a reward video. This stand-in only ever calls onError.
 */
public interface RewardVideoADListener {
    /** The video ad was loaded. */
    void onADLoad();

    /** The video finished downloading. */
    void onVideoCached();

    /** The video page was shown. */
    void onADShow();

    /** The ad was exposed to the user. */
    void onADExpose();

    /** The reward was earned. */
    void onReward(Map<String, Object> map);

    /** The ad was clicked. */
    void onADClick();

    /** The video played to its end. */
    void onVideoComplete();

    /** The video page was closed. */
    void onADClose();

    /** Loading or playing failed. */
    void onError(AdError adError);
}
