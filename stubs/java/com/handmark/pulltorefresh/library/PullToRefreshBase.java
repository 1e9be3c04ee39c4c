// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh, not served by any registry here):
// only the members this app calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps a scrollable view between two pull indicators. Dragging down at the top of the view (or,
 * in BOTH mode, up at its bottom) past a threshold and letting go starts a refresh and tells the
 * listener; the indicator stays until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /**
     * Which ends of the view can be pulled.
     */
    public enum Mode {
        /** Only pulling down at the top. */
        PULL_FROM_START,
        /** Pulling down at the top and up at the bottom. */
        BOTH
    }

    /**
     * Told when a pull at either end starts a refresh.
     */
    public interface OnRefreshListener2<V extends View> {
        /** A pull down at the top started a refresh. */
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        /** A pull up at the bottom started a refresh. */
        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final String LABEL_PULL = "Pull to refresh";
    private static final String LABEL_RELEASE = "Release to refresh";
    private static final String LABEL_REFRESHING = "Loading...";

    private final T mRefreshableView;
    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;
    private final float mPullThreshold;

    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> mOnRefreshListener;
    private boolean mRefreshing = false;
    private float mDownY;
    /** The indicator being pulled, or null when no pull is under way. */
    private LoadingLayout mPulling;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPullThreshold = 64 * getResources().getDisplayMetrics().density;

        mHeaderLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        mFooterLayout = new LoadingLayout(context);
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Creates the wrapped scrollable view.
     */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * Returns the wrapped scrollable view.
     */
    public T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Sets which ends can be pulled.
     */
    public void setMode(Mode mode) {
        mMode = mode;
    }

    /**
     * Sets the listener told when a pull starts a refresh.
     */
    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener = listener;
    }

    /**
     * Ends the refresh under way and hides the indicators.
     */
    public void onRefreshComplete() {
        mRefreshing = false;
        mHeaderLayout.setVisibility(GONE);
        mFooterLayout.setVisibility(GONE);
    }

    /**
     * Returns the text of the top indicator, the bottom one, or both together.
     */
    public ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return label -> {
            if (includeStart) {
                mHeaderLayout.setLastUpdatedLabel(label);
            }
            if (includeEnd) {
                mFooterLayout.setLastUpdatedLabel(label);
            }
        };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mRefreshing) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mPulling = null;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - mDownY;
                if (dy > mTouchSlop && !mRefreshableView.canScrollVertically(-1)) {
                    mPulling = mHeaderLayout;
                } else if (dy < -mTouchSlop && mMode == Mode.BOTH
                        && !mRefreshableView.canScrollVertically(1)) {
                    mPulling = mFooterLayout;
                }
                break;
            default:
                break;
        }
        return mPulling != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mPulling == null) {
            // Touches no child took arrive here without passing the intercept check.
            onInterceptTouchEvent(event);
            if (mPulling == null) {
                return event.getActionMasked() == MotionEvent.ACTION_DOWN && !mRefreshing;
            }
        }
        boolean pastThreshold = Math.abs(event.getY() - mDownY) > mPullThreshold;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mPulling.setVisibility(VISIBLE);
                mPulling.setState(pastThreshold ? LABEL_RELEASE : LABEL_PULL);
                return true;
            case MotionEvent.ACTION_UP:
                if (pastThreshold) {
                    startRefresh(mPulling == mHeaderLayout);
                } else {
                    mPulling.setVisibility(GONE);
                }
                mPulling = null;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mPulling.setVisibility(GONE);
                mPulling = null;
                return true;
            default:
                return true;
        }
    }

    /**
     * Shows the pulled indicator as loading and tells the listener.
     */
    private void startRefresh(boolean fromStart) {
        mRefreshing = true;
        LoadingLayout layout = fromStart ? mHeaderLayout : mFooterLayout;
        layout.setVisibility(VISIBLE);
        layout.setState(LABEL_REFRESHING);
        if (mOnRefreshListener != null) {
            if (fromStart) {
                mOnRefreshListener.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * A pull indicator: a state line and a label line, hidden until pulled.
     */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final TextView mStateText;
        private final TextView mLabelText;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL);
            setVisibility(GONE);
            mStateText = new TextView(context);
            mLabelText = new TextView(context);
            mLabelText.setVisibility(GONE);
            addView(mStateText);
            addView(mLabelText);
        }

        void setState(CharSequence text) {
            mStateText.setText(text);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mLabelText.setText(label);
            mLabelText.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }
    }
}
