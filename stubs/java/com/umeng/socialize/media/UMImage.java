// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.socialize.media;

import android.content.Context;

/**
 * An image to share, by its URL, with an optional thumbnail.
 */
public class UMImage {
    private final String mUrl;
    private UMImage mThumb;

    public UMImage(Context context, String url) {
        mUrl = url;
    }

    public void setThumb(UMImage thumb) {
        mThumb = thumb;
    }

    /** The image as "UMImage(url, thumb)", as ShareAction.lastShared tells it. */
    @Override
    public String toString() {
        return "UMImage(" + mUrl + (mThumb == null ? "" : ", " + mThumb) + ")";
    }
}
