// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.socialize.bean;

/**
 * The social platforms a request can go to.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
