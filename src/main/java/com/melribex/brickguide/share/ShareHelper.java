package com.melribex.brickguide.share;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melribex.brickguide.R;
import com.melribex.brickguide.util.ToastUtils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

/**
 * Shares through Umeng to the target picked in ShareToDialog: ids 1 WeChat chat, 2 WeChat
 * moments, 3 QQ, 4 QZone.
 */
public class ShareHelper {

    /**
     * The callers' ShareToDialog request code; they resume the share when the permission result
     * comes back with it.
     */
    private static final int REQUEST_PERMISSIONS = 301;

    private static final String[] PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The Umeng platforms of the ShareToDialog ids 1 to 4. */
    private static final SHARE_MEDIA[] PLATFORMS = new SHARE_MEDIA[]{
            SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};

    /**
     * Tells whether the permissions a share needs are granted.
     */
    public static boolean hasSharePermissions(Activity activity) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Asks for the permissions a share needs, with the request code 301.
     */
    public static void requestSharePermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_PERMISSIONS);
    }

    /**
     * Shares a web link with its title, description and icon to the picked target.
     */
    public static void shareTo(Activity activity, int shareId, String title, String description,
                               String url, String iconUrl) {
        UMWeb web = new UMWeb(url);
        web.setTitle(title);
        web.setDescription(description);
        web.setThumb(new UMImage(activity, iconUrl));
        new ShareAction(activity).setPlatform(PLATFORMS[shareId - 1]).withMedia(web)
                .setCallback(new ShareListener(activity)).share();
    }

    /**
     * Shares an image, with its thumbnail, to the picked target.
     */
    public static void share(Activity activity, int shareId, String imageUrl, String thumbUrl) {
        UMImage image = new UMImage(activity, imageUrl);
        image.setThumb(new UMImage(activity, thumbUrl));
        new ShareAction(activity).setPlatform(PLATFORMS[shareId - 1]).withMedia(image)
                .setCallback(new ShareListener(activity)).share();
    }

    /**
     * Tells the user whether the share went through; a cancel needs no word.
     */
    private static class ShareListener implements UMShareListener {
        private final Activity mActivity;

        ShareListener(Activity activity) {
            mActivity = activity;
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            ToastUtils.show(mActivity, R.string.share_hint_ok);
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            ToastUtils.show(mActivity, R.string.share_hint_failed, t.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        }
    }
}
