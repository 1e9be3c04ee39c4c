/*
 * Shows GDT ad SDK banner and reward-video ads, and tracks a once-a-day reward-video limit in
 * default SharedPreferences. Call initAd with any context before the banner or video methods build
 * SDK views. createAdView adds a banner to a caller-supplied container, and removeAdView takes it
 * back out and destroys it. viewRewardVideoAd asks isTodayViewRewardAvailable first, which
 * compares today's date with the one saveViewRewardDate last stored.
 */
package com.melribex.brickguide.manager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.util.ToastUtils;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.util.AdError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AdManager {
    public static String TAG = "AdManager";

    private static String APPID = "YOUR_GDT_APP_ID";
    private static String BANNER_POS_ID = "YOUR_BANNER_POS_ID";

    private static String VIDEO_POS_ID = "YOUR_VIDEO_POS_ID";

    private static final String VIEW_REWARD_DATE = "VIEW_REWARD_DATE";

    private static AdManager _instance = null;

    public static AdManager getInstance() {
        if (_instance == null) {
            _instance = new AdManager();
        }
        return _instance;
    }

    public static void initAd(Context context) {
        Log.i(TAG, "initAd: GDT");
        // The application context is passed, so the SDK never keeps a reference to a short-lived
        // activity.
        GDTAdSdk.init(context.getApplicationContext(), APPID);
    }

    /** 创建广告页面 */
    public static View createAdView(Activity activity, FrameLayout container) {
        // Users with ads removed get no banner: the container is collapsed and null is returned,
        // so callers must handle a null view.
        LGUser user = LGUser.loadUserInfo(activity);
        if (user != null && user.isAdRemoved()) {
            container.setVisibility(View.GONE);
            return null;
        }

        UnifiedBannerView bv = new UnifiedBannerView(activity, BANNER_POS_ID, new UnifiedBannerADListener() {
            @Override
            public void onNoAD(AdError error) {
                String msg = String.format("onNoAD: ErrorCode: %d, ErrorMsg: %s", error.getErrorCode(), error.getErrorMsg());
                Log.i(TAG, msg);
            }

            @Override
            public void onADReceive() {
                Log.i(TAG, "onADReceive: ");
            }

            @Override
            public void onADExposure() {
                Log.i(TAG, "onADExposure: ");
            }

            @Override
            public void onADClosed() {
                Log.i(TAG, "onADClosed: ");
            }

            @Override
            public void onADClicked() {
                Log.i(TAG, "onADClicked: ");
            }

            @Override
            public void onADLeftApplication() {
                Log.i(TAG, "onADLeftApplication: ");
            }
        });
        bv.setRefresh(20);
        // The banner is attached before loadAD, so the fetched ad renders into a view that already
        // has its final size.
        container.addView(bv, getUnifiedBannerLayoutParams(activity));
        bv.loadAD();
        return bv;
    }

    public static void removeAdView(FrameLayout container) {
        Log.i(TAG, String.format("removeAdView: %d", container.getChildCount()));
        View v;
        // Only the first banner found is removed; breaking right away also avoids the index shift
        // that removeView causes inside this loop.
        for (int i = 0; i < container.getChildCount(); i++) {
            v = container.getChildAt(i);
            if (v instanceof UnifiedBannerView) {
                // The view is detached before destroy so the container never holds a destroyed
                // banner.
                container.removeView(v);
                ((UnifiedBannerView)v).destroy();
                Log.i(TAG, "removeAdView: UnifiedBannerView destroyed");
                break;
            }
        }
    }

    /**
     * Fills the screen width at a 6.4:1 aspect ratio; for a 1080-pixel-wide display the height is
     * round(1080 / 6.4) = round(168.75) = 169 pixels.
     */
    private static FrameLayout.LayoutParams getUnifiedBannerLayoutParams(Activity activity) {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
        return new FrameLayout.LayoutParams(screenSize.x,
                Math.round(screenSize.x / 6.4f));
    }

    public static void viewRewardVideoAd(final Activity activity) {
        // Once saveViewRewardDate has stored today's date, this path only shows a toast until the
        // local date changes.
        if (!AdManager.isTodayViewRewardAvailable(activity)) {
            ToastUtils.show(activity, activity.getString(R.string.ad_hint_reward_video_not_available));
            return;
        }

        ToastUtils.show(activity, activity.getString(R.string.ad_hint_loading_video));

        // The ad is kept in a local holder so the listener can show it once it loads; each call
        // creates a new instance.
        final RewardVideoAD[] holder = new RewardVideoAD[1];
        holder[0] = new RewardVideoAD(activity, VIDEO_POS_ID, new RewardVideoADListener() {

            @Override
            public void onADLoad() {
                Log.i(TAG, "onADLoad: ");
                // The video is shown as soon as it loads, so the user waits only for the loading
                // toast.
                holder[0].showAD();
            }

            @Override
            public void onVideoCached() {
            }

            @Override
            public void onADShow() {
            }

            @Override
            public void onADExpose() {
            }

            @Override
            public void onReward(Map<String, Object> map) {
                Log.i(TAG, "onReward: ");
            }

            @Override
            public void onADClick() {
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "onVideoComplete: ");
            }

            @Override
            public void onADClose() {
            }

            @Override
            public void onError(AdError adError) {
                String errorMsg = String.format(Locale.getDefault(),
                        "onError, error code: %d, error msg: %s",
                        adError.getErrorCode(), adError.getErrorMsg());
                // Load and playback errors are shown to the user with the SDK code and message.
                ToastUtils.show(activity, errorMsg);
            }
        });
        holder[0].loadAD();
    }

    public static void saveViewRewardDate(Context context) {
        // Dates are formatted as yyyy-MM-dd in the device's default time zone, so the daily limit
        // resets at local midnight.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String today = df.format(new Date());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(VIEW_REWARD_DATE, today);
        editor.apply();
    }

    public static boolean isTodayViewRewardAvailable(Context context) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String today = df.format(new Date());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // When no date has been saved, the empty default never equals a formatted date, so the
        // reward counts as available.
        return !today.equals(sp.getString(VIEW_REWARD_DATE, ""));
    }
}
