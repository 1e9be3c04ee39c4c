// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * One share: a platform, the media and a listener. With no platform app to hand it to, share()
 * sends nothing; it keeps what it was handed (lastShared) and tells the listener that the
 * platform's app is not installed.
 */
public class ShareAction {
    private static volatile String sLastShared = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA mPlatform;
    private Object mMedia;
    private UMShareListener mListener;

    public ShareAction(Activity activity) {
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        mPlatform = platform;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        mMedia = web;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        mMedia = image;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * Keeps what the share was handed, then tells the listener onStart and, on the main thread,
     * onError: the platform's app is not installed.
     */
    public void share() {
        final SHARE_MEDIA platform = mPlatform;
        sLastShared = platform + " " + mMedia;
        mListener.onStart(platform);
        mHandler.post(() -> mListener.onError(platform, new Throwable(platform + " is not installed")));
    }

    /** The last share handed over, as "PLATFORM media"; null before any. */
    public static String lastShared() {
        return sLastShared;
    }
}
