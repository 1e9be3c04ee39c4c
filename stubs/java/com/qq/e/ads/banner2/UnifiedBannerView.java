// Stand-in for the GDT ads SDK (com.qq.e, not served by any registry here): only the members this
// app calls. Ads are not rebuilt: no ad is ever shown and no reward is ever given.
package com.qq.e.ads.banner2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

/**
 * An empty banner view: loading reports that there is no ad, and the view stays blank.
 */
public class UnifiedBannerView extends FrameLayout {
    /** The code the real SDK uses for "no ad to fill". */
    private static final int ERROR_NO_AD = 5004;

    private final UnifiedBannerADListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public UnifiedBannerView(Activity activity, String posId, UnifiedBannerADListener listener) {
        super(activity);
        mListener = listener;
    }

    /**
     * Would set the ad rotation period in seconds; with no ads there is nothing to rotate.
     */
    public void setRefresh(int seconds) {
    }

    /**
     * Reports, on the main thread, that no ad is available.
     */
    public void loadAD() {
        mHandler.post(() -> mListener.onNoAD(new AdError(ERROR_NO_AD, "No ad available")));
    }

    /**
     * Drops any pending report.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
