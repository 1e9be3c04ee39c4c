/*
 * Shows a list of product images full screen in a swipeable pager, opening at the position passed
 * in the intent, with an "n / total" indicator and a banner ad. onCreate reads the list and
 * position from the intent extras, fills the pager adapter and shows the banner only if the stored
 * user has not removed ads. It also registers a receiver for user-state broadcasts that re-runs
 * that check, and onDestroy unregisters it and removes the ad view.
 */
package com.melribex.brickguide.ui.brickset;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.github.chrisbanes.photoview.PhotoView;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.ProductImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.ViewPagerFixed;

import java.util.ArrayList;

public class BrickSetImageViewerActivity extends BaseActivity {
    /**
     * Extra keys shared with the thumbnail fragment, which puts the list and the tapped index
     * under these names.
     */
    public static final String IMAGE_LIST = "image_list";
    public static final String POSITION = "position";

    private FrameLayout mLayoutAd;
    private UserStateChangedReceiver mUserStateChangedReceiver;
    /**
     * Zero-based index; the indicator shows it plus one.
     */
    private int startPos = 0;
    private ViewPagerFixed pager;
    private ImagePagerAdapter adapter;
    private ArrayList<ProductImage> images;

    /**
     * Runs in onCreate and on every user-state broadcast, reloading the stored user info each time
     * so the banner follows the latest ad setting.
     */
    private void refreshAdState() {
        LGUser user = LGUser.loadUserInfo(this);
        finder.setVisibility(R.id.layout_banner, user.isAdRemoved() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before the content view is set, so this comes
        // before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brickset_image_view);

        startPos = getIntExtra(POSITION);
        images = getIntent().getParcelableArrayListExtra(IMAGE_LIST);
        // For example, start position 2 with 7 images shows "3 / 7".
        finder.setText(R.id.tv_indicator, String.format("%d / %d", startPos + 1, images.size()));
        pager = finder.find(R.id.pager);
        adapter = new ImagePagerAdapter();
        // setItems copies the entries into the adapter's own list.
        adapter.setItems(images);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                //Display page indicator
                finder.setText(R.id.tv_indicator, String.format("%d / %d", position + 1, images.size()));
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Set after the adapter is attached, so the requested page exists.
        pager.setCurrentItem(startPos);

        mLayoutAd = finder.find(R.id.layout_banner);
        refreshAdState();
        AdManager.createAdView(this, mLayoutAd);

        mUserStateChangedReceiver = new UserStateChangedReceiver();
        // Registered for the activity's whole life and paired with the unregister call in
        // onDestroy.
        registerReceiver(mUserStateChangedReceiver,
                new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mUserStateChangedReceiver);
        if (mLayoutAd != null) {
            AdManager.removeAdView(mLayoutAd);
        }
        super.onDestroy();
    }

    static class ImagePagerAdapter extends PagerAdapter {
        private static final String TAG = "ImagePagerAdapter";
        /**
         * The adapter's own copy; setItems clears it first, and a null argument leaves it empty.
         */
        private ArrayList<ProductImage> items = new ArrayList<>();

        public void setItems(ArrayList<ProductImage> items) {
            this.items.clear();
            if (items != null) {
                this.items.addAll(items);
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            if (context == null) {
                Log.i(TAG, "container.getContext() return null");
                // Returning null adds no page view; destroyItem skips null objects.
                return null;
            }
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.item_large_image_view, null);
            // The layout was inflated without a parent, so its size is given here as MATCH_PARENT
            // in both directions.
            container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            PhotoView iv_image = layout.findViewById(R.id.iv_image);
            ProgressBar pb_loading = layout.findViewById(R.id.pb_loading);
            String imageUrl = items.get(position).getLargeUrl();
            // With an empty large URL the PhotoView stays blank and the progress bar keeps its
            // layout default.
            if (!TextUtils.isEmpty(imageUrl)) {
                String largeUrl = UrlHelper.webpUrl(UrlGenerator.addUrlCloudServerBase(imageUrl));
                pb_loading.setVisibility(View.VISIBLE);
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.onSuccessListener = () -> pb_loading.setVisibility(View.GONE);
                // The same listener runs on failure, so the spinner is hidden whether or not the
                // image loads.
                options.onFailedListener = options.onSuccessListener;
                BGImageLoader.displayImage(largeUrl, iv_image, options);
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is identified by the view that instantiateItem returned.
            return view == object;
        }
    }

    /**
     * A non-static inner class, so that onReceive can call the activity's refreshAdState.
     */
    public class UserStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdState();
        }
    }
}
