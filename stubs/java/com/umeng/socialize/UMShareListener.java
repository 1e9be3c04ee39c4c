// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Told how a share ends.
 */
public interface UMShareListener {
    /** The share started. */
    void onStart(SHARE_MEDIA platform);

    /** The platform took the share. */
    void onResult(SHARE_MEDIA platform);

    /** The share failed. */
    void onError(SHARE_MEDIA platform, Throwable t);

    /** The user cancelled the share. */
    void onCancel(SHARE_MEDIA platform);
}
