// Stand-in for ImagePicker (com.lzy.widget:imagepicker, not served by any registry here): only the
// members this app calls.
package com.lzy.imagepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;

import java.util.ArrayList;

/**
 * Pages through the images under EXTRA_IMAGE_ITEMS, starting at EXTRA_SELECTED_IMAGE_POSITION.
 * Delete removes the shown image; back (or removing the last image) returns the remaining list as
 * RESULT_CODE_BACK.
 */
public class ImagePreviewDelActivity extends Activity {
    private ArrayList<ImageItem> mImages;
    private ViewPager mViewPager;
    private TextView mTitle;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImages = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
        int position = getIntent().getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        mTitle = new TextView(this);
        bar.addView(mTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        Button btnDelete = new Button(this);
        btnDelete.setText("Delete");
        btnDelete.setOnClickListener(v -> deleteCurrent());
        bar.addView(btnDelete);
        root.addView(bar);

        mViewPager = new ViewPager(this);
        mViewPager.setId(View.generateViewId());
        mViewPager.setAdapter(new PreviewAdapter());
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
            }
        });
        root.addView(mViewPager, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        mViewPager.setCurrentItem(position, false);
        updateTitle();
    }

    private void updateTitle() {
        mTitle.setText((mViewPager.getCurrentItem() + 1) + "/" + mImages.size());
    }

    /**
     * Removes the shown image; with none left, returns at once.
     */
    private void deleteCurrent() {
        if (mImages.isEmpty()) {
            return;
        }
        // The shown image is removed at once. The library's preview first asks for confirmation in
        // a dialog.
        mImages.remove(mViewPager.getCurrentItem());
        if (mImages.isEmpty()) {
            onBackPressed();
            return;
        }
        mViewPager.getAdapter().notifyDataSetChanged();
        updateTitle();
    }

    /**
     * Returns the remaining images.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, mImages);
        setResult(ImagePicker.RESULT_CODE_BACK, data);
        finish();
    }

    /**
     * One full-screen image page per remaining image.
     */
    private class PreviewAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = new ImageView(ImagePreviewDelActivity.this);
            view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setTag(mImages.get(position));
            container.addView(view);
            ImagePicker picker = ImagePicker.getInstance();
            if (picker.getImageLoader() != null) {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                picker.getImageLoader().displayImage(ImagePreviewDelActivity.this,
                        mImages.get(position).path, view, metrics.widthPixels, metrics.heightPixels);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Drops pages whose image was removed, so the pager rebuilds them.
         */
        @Override
        public int getItemPosition(Object object) {
            int index = mImages.indexOf(((View) object).getTag());
            return index >= 0 ? index : POSITION_NONE;
        }
    }
}
