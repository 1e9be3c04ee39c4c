// Stand-in for the GDT ads SDK (com.qq.e, not served by any registry here): only the members this
// app calls. Ads are not rebuilt: no ad is ever shown and no reward is ever given.
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

/**
 * A reward video that never loads: loading reports an error, so no video plays and no reward is
 * given.
 */
public class RewardVideoAD {
    /** The code the real SDK uses for "no ad to fill". */
    private static final int ERROR_NO_AD = 5004;

    private final RewardVideoADListener mListener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        mListener = listener;
    }

    /**
     * Reports, on the main thread, that no video is available.
     */
    public void loadAD() {
        new Handler(Looper.getMainLooper()).post(
                () -> mListener.onError(new AdError(ERROR_NO_AD, "No ad available")));
    }

    /**
     * Would play the loaded video; none is ever loaded, so nothing plays.
     */
    public void showAD() {
    }
}
