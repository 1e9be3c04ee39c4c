// Stand-in for BGABanner-Android (cn.bingoogolapple:bga-banner, not served by any registry here):
// only the members this app calls.
package cn.bingoogolapple.bgabanner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * A paged banner: one image page per model, filled by the Adapter, with the page's tip shown
 * along the bottom. Taps on a page go to the Delegate. With auto-play on and more than one page,
 * it moves to the next page every few seconds, pausing while touched.
 */
public class BGABanner extends FrameLayout {

    /**
     * Fills a page's view from its model.
     */
    public interface Adapter<V extends View, M> {
        /** Shows model in itemView, the page at position. */
        void fillBannerItem(BGABanner banner, V itemView, M model, int position);
    }

    /**
     * Told when a page is tapped.
     */
    public interface Delegate<V extends View, M> {
        /** The page at position, showing model in itemView, was tapped. */
        void onBannerItemClick(BGABanner banner, V itemView, M model, int position);
    }

    private static final long AUTO_PLAY_INTERVAL_MS = 3000;

    private final ViewPager mViewPager;
    private final TextView mTipView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<ImageView> mViews = new ArrayList<>();
    private List<?> mModels = new ArrayList<>();
    private List<String> mTips;
    private Adapter mAdapter;
    private Delegate mDelegate;
    private boolean mAutoPlayAble = true;

    private final Runnable mAutoPlayTask = new Runnable() {
        @Override
        public void run() {
            int count = mViews.size();
            if (count > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % count);
                mHandler.postDelayed(this, AUTO_PLAY_INTERVAL_MS);
            }
        }
    };

    public BGABanner(Context context) {
        this(context, null);
    }

    public BGABanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        mViewPager.setId(View.generateViewId());
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mTipView = new TextView(context);
        mTipView.setTextColor(Color.WHITE);
        mTipView.setBackgroundColor(0x44000000);
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        mTipView.setPadding(padding * 2, padding, padding * 2, padding);
        mTipView.setSingleLine(true);
        addView(mTipView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTip(position);
            }
        });
    }

    /**
     * Sets the adapter that fills each page.
     */
    public void setAdapter(Adapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Sets the listener told about page taps.
     */
    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Turns moving through the pages on its own on or off.
     */
    public void setAutoPlayAble(boolean autoPlayAble) {
        mAutoPlayAble = autoPlayAble;
        restartAutoPlay();
    }

    /**
     * Replaces the pages: one image page per model, with tips.get(i) shown under page i, and
     * shows the first page.
     */
    public void setData(List<?> models, List<String> tips) {
        mModels = models != null ? models : new ArrayList<>();
        mTips = tips;
        mViews.clear();
        for (int i = 0; i < mModels.size(); i++) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            final int position = i;
            view.setOnClickListener(v -> onPageClick(view, position));
            mViews.add(view);
        }
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView view = mViews.get(position);
                container.addView(view);
                fillPage(view, position);
                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        mViewPager.setCurrentItem(0, false);
        showTip(0);
        restartAutoPlay();
    }

    @SuppressWarnings("unchecked")
    private void fillPage(ImageView view, int position) {
        if (mAdapter != null) {
            mAdapter.fillBannerItem(this, view, mModels.get(position), position);
        }
    }

    @SuppressWarnings("unchecked")
    private void onPageClick(ImageView view, int position) {
        if (mDelegate != null) {
            mDelegate.onBannerItemClick(this, view, mModels.get(position), position);
        }
    }

    private void showTip(int position) {
        if (mTips != null && position < mTips.size()) {
            mTipView.setText(mTips.get(position));
            mTipView.setVisibility(VISIBLE);
        } else {
            mTipView.setVisibility(GONE);
        }
    }

    private void restartAutoPlay() {
        mHandler.removeCallbacks(mAutoPlayTask);
        if (mAutoPlayAble && mViews.size() > 1 && isAttachedToWindow()) {
            mHandler.postDelayed(mAutoPlayTask, AUTO_PLAY_INTERVAL_MS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            mHandler.removeCallbacks(mAutoPlayTask);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            restartAutoPlay();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        restartAutoPlay();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mAutoPlayTask);
        super.onDetachedFromWindow();
    }
}
