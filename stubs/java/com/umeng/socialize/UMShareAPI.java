// Stand-in for Umeng share and WeChat sign-in (com.umeng, not served by any registry here): only the
// members this app calls. Share and sign-in are not rebuilt: a share sends nothing and tells its
// listener that the platform's app is not installed; sign-in reports a cancel unless a run has set a
// WeChat identity with UMShareAPI.setWeixinIdentity.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in entry point. With no WeChat to ask, the profile request hands back the identity a run
 * has set with setWeixinIdentity, or reports a cancel when none is set.
 */
public class UMShareAPI {
    /** The action code the real SDK passes for a profile request. */
    private static final int ACTION_GET_PROFILE = 2;

    private static final UMShareAPI sInstance = new UMShareAPI();
    private static volatile Map<String, String> sWeixinIdentity = null;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Returns the shared instance.
     */
    public static UMShareAPI get(Context context) {
        return sInstance;
    }

    /**
     * Sets the WeChat identity that later profile requests hand back (nickname as "screen_name",
     * union id as "unionid"). A null unionId clears it, so requests report a cancel again.
     */
    public static void setWeixinIdentity(String screenName, String unionId) {
        if (unionId == null) {
            sWeixinIdentity = null;
            return;
        }
        Map<String, String> identity = new HashMap<>();
        identity.put("screen_name", screenName);
        identity.put("unionid", unionId);
        sWeixinIdentity = identity;
    }

    /**
     * Asks for the user's profile on the platform. The listener hears onStart, then, on the main
     * thread, onComplete with a copy of the set identity, or onCancel when none is set.
     */
    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> identity = sWeixinIdentity;
        mHandler.post(() -> {
            if (identity != null) {
                listener.onComplete(platform, ACTION_GET_PROFILE, new HashMap<>(identity));
            } else {
                listener.onCancel(platform, ACTION_GET_PROFILE);
            }
        });
    }

    /**
     * Would pass a platform app's result back to a pending request; no platform app is started,
     * so there is nothing to pass on.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
