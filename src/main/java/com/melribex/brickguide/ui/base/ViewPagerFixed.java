package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * {@link ViewPager} that ignores the "pointerIndex out of range" error which zoomable pages
 * (multi-touch gestures) can make the pager's touch handling throw.
 */
public class ViewPagerFixed extends ViewPager {

    /**
     * Creates a pager in code.
     *
     * @param context context
     */
    public ViewPagerFixed(Context context) {
        super(context);
    }

    /**
     * Creates a pager from a layout.
     *
     * @param context context
     * @param attrs layout attributes
     */
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Handles the touch, ignoring an invalid pointer index.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Decides whether to take over the touch, ignoring an invalid pointer index.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
