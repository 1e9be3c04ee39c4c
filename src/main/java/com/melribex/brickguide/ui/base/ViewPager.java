package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Custom {@link androidx.viewpager.widget.ViewPager} with helpers to select items without
 * animation.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {

    /**
     * Inherited Constructor
     *
     * @param context context
     */
    public ViewPager(Context context) {
        super(context);
    }

    /**
     * Inherited Constructor
     *
     * @param context context
     * @param attrs attribute set
     */
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Helper method to select an item without animation.
     *
     * @param item Item to select
     * @return <code>true</code>, when the item was changed (item was not already selected)
     */
    public boolean setItem(int item) {
        // Comparing first avoids re-selecting the current page, so the return value tells a real
        // change from a no-op.
        boolean changed = item != getCurrentItem();
        if (changed)
            setCurrentItem(item, false);
        return changed;
    }

    /**
     * Helper method to select an item without animation.
     *
     * @param item Item to select
     * @param listener Listener that is notified, when the item was changed
     * @return <code>true</code>, when the item was changed (item was not already selected)
     */
    public boolean setItem(int item, final OnPageChangeListener listener) {
        // The listener is called directly, in addition to any listeners registered on the pager,
        // and only when the page actually changed.
        boolean changed = setItem(item);
        if (changed && listener != null)
            listener.onPageSelected(item);
        return changed;
    }

    /**
     * Schedules the setting of an item without animation.
     *
     * @param item Item to set.
     * @param listener Listener, that is notified when the item was changed
     */
    public void scheduleSetItem(final int item, final OnPageChangeListener listener) {
        // Posting defers the change until the view's message queue runs it, after the current
        // UI-thread work. The item value is fixed when it is scheduled.
        post(new Runnable() {
            public void run() {
                setItem(item, listener);
            }
        });
    }

    /**
     * Schedules the setting of an item without animation.
     *
     * @param item Item to set.
     */
    public void scheduleSetItem(final int item) {
        post(new Runnable() {
            public void run() {
                setItem(item);
            }
        });
    }

    /**
     * Overrides the inherited {@link #canScroll(View, boolean, int, int, int)} and delegates to
     * the default implementation.
     */
    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        return super.canScroll(v, checkV, dx, x, y);
    }
}
