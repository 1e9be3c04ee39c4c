// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.weixin.callback;

import android.app.Activity;
import android.os.Bundle;

/**
 * The screen WeChat returns to after sign-in or share. No WeChat calls back here, so it closes
 * at once.
 */
public class WXCallbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
