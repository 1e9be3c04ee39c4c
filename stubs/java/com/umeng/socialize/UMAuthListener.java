// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

/**
 * Told how a sign-in or profile request ends.
 */
public interface UMAuthListener {
    /** The request started. */
    void onStart(SHARE_MEDIA platform);

    /** The request succeeded; data holds the user's profile fields. */
    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    /** The request failed. */
    void onError(SHARE_MEDIA platform, int action, Throwable t);

    /** The user cancelled the request. */
    void onCancel(SHARE_MEDIA platform, int action);
}
