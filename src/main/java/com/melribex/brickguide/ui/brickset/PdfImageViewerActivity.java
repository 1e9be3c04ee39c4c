/*
 * Full-screen, swipeable viewer for a list of page images, starting at a given position and
 * showing an "n / total" indicator. The image list and start position come from the intent keys
 * defined here. ImagePagerAdapter keeps its own copy of the list and inflates one zoomable
 * PhotoView per page. A banner ad area is shown or hidden from the stored user state. A broadcast
 * receiver registered in onCreate and unregistered in onDestroy re-runs that check when the user
 * state changes.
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
import com.melribex.brickguide.entity.ProductPdfImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.ViewPagerFixed;

import java.util.ArrayList;

public class PdfImageViewerActivity extends BaseActivity {
    public static final String POSITION = "position";
    public static final String IMAGE_LIST = "image_list";

    private int startPos = 0;
    private ArrayList<ProductPdfImage> images;

    private ImagePagerAdapter adapter;
    private ViewPagerFixed pager;
    private FrameLayout mLayoutAd;

    private UserStateChangedReceiver mUserStateChangedReceiver;

    /**
     * Reads the stored user info on each call, so it reflects the latest state when the broadcast
     * fires.
     */
    private void refreshAdState() {
        LGUser user = LGUser.loadUserInfo(this);

        finder.setVisibility(R.id.layout_banner,
                user.isAdRemoved() ? View.GONE : View.VISIBLE);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title feature must be requested before the content view is set, so this comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brickset_image_view);


        startPos = getIntExtra(POSITION);
        images = getIntent().getParcelableArrayListExtra(IMAGE_LIST);
        // The indicator is 1-based: start position 2 in a list of 10 shows "3 / 10";
        // onPageSelected keeps it in step while swiping.
        finder.setText(R.id.tv_indicator, String.format("%d / %d", startPos + 1, images.size()));

        pager = (ViewPagerFixed) finder.find(R.id.pager);

        adapter = new ImagePagerAdapter();
        adapter.setItems(images);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                finder.setText(R.id.tv_indicator, String.format("%d / %d", i + 1,
                        images.size()));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Set after the adapter is attached; before that the pager has no pages to select.
        pager.setCurrentItem(startPos);

        mLayoutAd = (FrameLayout) finder.find(R.id.layout_banner);
        // The banner is shown or hidden before the ad view is created, so users who removed ads
        // never see it.
        refreshAdState();

        AdManager.createAdView(this, mLayoutAd);

        mUserStateChangedReceiver = new UserStateChangedReceiver();
        // Must stay paired with the unregisterReceiver in onDestroy; the receiver calls back into
        // this activity's views.
        registerReceiver(mUserStateChangedReceiver,
                new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_USER_STATE_CHANGED"));
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so no broadcast can reach refreshAdState after
        // teardown.
        unregisterReceiver(mUserStateChangedReceiver);

        if (mLayoutAd != null) {
            AdManager.removeAdView(mLayoutAd);
        }

        super.onDestroy();
    }

    static class ImagePagerAdapter extends PagerAdapter {
        private static final String TAG = "ImagePagerAdapter";

        /**
         * The adapter's own list, so later changes to the caller's list do not change the page
         * count behind the pager.
         */
        private ArrayList<ProductPdfImage> items = new ArrayList<>();

        public void setItems(ArrayList<ProductPdfImage> images) {
            items.clear();
            if (images != null) {
                items.addAll(images);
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
                return null;
            }

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_large_image_view, null);
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            PhotoView imageView = view.findViewById(R.id.iv_image);

            ProgressBar progBarLoading = view.findViewById(R.id.pb_loading);

            ProductPdfImage image = items.get(position);

            String url = image.getLargeUrl();
            // An empty large URL starts no load and leaves the page without an image.
            if (!TextUtils.isEmpty(url)) {
                url = UrlHelper.secureUrl(url);
                progBarLoading.setVisibility(View.VISIBLE);
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.onSuccessListener = () -> progBarLoading.setVisibility(View.GONE);
                // The same listener serves both outcomes, so the spinner goes away whether the
                // image loads or fails.
                options.onFailedListener = options.onSuccessListener;
                BGImageLoader.displayImage(url, imageView, options);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (object != null) {
                container.removeView((View) object);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public class UserStateChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdState();
        }
    }
}
