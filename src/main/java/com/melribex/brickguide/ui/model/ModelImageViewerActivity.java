/*
 * Shows a swipeable, zoomable gallery of the model images passed in the launching intent, opened
 * at a given index, with an "n / total" indicator kept in step with the current page. onCreate
 * reads the two extras, fills a private ImagePagerAdapter with a copy of the list, and attaches a
 * page listener before jumping to the start page. The adapter builds one page view per image and
 * loads a WebP form of each image's large URL. A bottom banner area is hidden when the stored user
 * has removed ads.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.content.Context;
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
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.AdManager;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.ViewPagerFixed;

import java.util.ArrayList;

public class ModelImageViewerActivity extends BaseActivity {

    public static final String POSITION = "position";
    public static final String IMAGE_LIST = "image_list";

    private int startPos = 0;
    private ViewPagerFixed pager;
    private ArrayList<ModelImage> images;
    private ImagePagerAdapter adapter;
    private FrameLayout mLayoutAd;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_brickset_image_view);
        // The position is zero-based: a start of 0 with 5 images shows "1 / 5".
        startPos = getIntExtra(POSITION);

        // The list is used without a null check, so callers must always supply IMAGE_LIST.
        images = getIntent().getParcelableArrayListExtra(IMAGE_LIST);

        // Sets the indicator for the starting page before any page-change event can fire.
        finder.setText(R.id.tv_indicator, String.format("%d / %d", startPos + 1, images.size()));

        pager = (ViewPagerFixed) finder.find(R.id.pager);
        adapter = new ImagePagerAdapter();
        adapter.setItems(images);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                finder.setText(R.id.tv_indicator, String.format("%d / %d", position + 1, images.size()));
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        // This runs after the adapter and listener are attached, so moving away from page 0 also
        // updates the indicator through onPageSelected.
        pager.setCurrentItem(startPos);

        mLayoutAd = (FrameLayout) finder.find(R.id.layout_banner);
        refreshAdState();

        AdManager.createAdView(this, mLayoutAd);
    }

    private void refreshAdState() {
        LGUser user = LGUser.loadUserInfo(this);
        finder.setVisibility(R.id.layout_banner, user.isAdRemoved() ? View.GONE : View.VISIBLE);
    }

    /**
     * Keeps its own copy of the items, so changes to the caller's list do not reach the pager.
     */
    static class ImagePagerAdapter extends PagerAdapter {

        private static final String TAG = "ImagePagerAdapter";
        private ArrayList<ModelImage> items = new ArrayList<>();

        /**
         * Clears before copying, so a null argument leaves an empty pager.
         */
        public void setItems(ArrayList<ModelImage> items) {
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
        public View instantiateItem(ViewGroup container, final int position) {
            Context context = container.getContext();
            if(context == null) {
                Log.i(TAG, "container.getContext() return null");
                return null;
            }

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.item_large_image_view, null);
            // Adds the page at -1, -1, meaning MATCH_PARENT width and height, so it fills the
            // pager.
            container.addView(view, -1, -1);

            PhotoView ivImage = (PhotoView) view.findViewById(R.id.iv_image);
            final ProgressBar pbLoading = (ProgressBar) view.findViewById(R.id.pb_loading);

            String url = items.get(position).largeUrl;

            // An empty URL leaves the image blank and the spinner at its layout default.
            if (!TextUtils.isEmpty(url)) {

                url = UrlHelper.webpUrl(url);

                pbLoading.setVisibility(View.VISIBLE);
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.onSuccessListener = () -> pbLoading.setVisibility(View.GONE);
                // Success and failure share one listener, so the spinner hides either way.
                options.onFailedListener = options.onSuccessListener;
                BGImageLoader.displayImage(url, ivImage, options);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Skips pages whose instantiateItem returned null because no context was available.
            if (object == null) return;
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}
