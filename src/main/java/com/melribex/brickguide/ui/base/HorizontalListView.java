/*
 * Shows each adapter item as one child placed side by side and scrolls the whole row by the view's
 * own scroll offset rather than by moving children. populate rebuilds all children whenever the
 * adapter is set or reports a change. onMeasure and onLayout size and place them and set
 * mMaxScrollX. A GestureDetector fed from dispatchTouchEvent handles drags, flings and taps, with
 * computeScroll advancing flings. Each scroll made by this class goes through scrollToClamped,
 * except populate's reset to 0, so the offset stays within 0 to mMaxScrollX.
 */
package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * List that shows its adapter's items side by side in one row, scrolls horizontally by dragging
 * or flinging, and reports taps on an item to its item click listener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mMaxScrollX;
    private final OverScroller mScroller;
    private final GestureDetector mGestureDetector;

    /**
     * Both a change and an invalidation rebuild every child and return the scroll to the start.
     */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    /**
     * Creates the list in code.
     *
     * @param context context
     */
    public HorizontalListView(Context context) {
        this(context, null);
    }

    /**
     * Creates the list from a layout.
     *
     * @param context context
     * @param attrs layout attributes
     */
    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // A new touch stops a running fling so the finger takes over at once.
                mScroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // distanceX is the previous x minus the current x, so a finger moving left gives a
                // positive value and raises scrollX, revealing items further right.
                scrollToClamped(getScrollX() + (int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Velocity is negated because a finger moving right must lower scrollX; the
                // fling's bounds match the clamp range.
                mScroller.fling(getScrollX(), 0, (int) -velocityX, 0, 0, mMaxScrollX, 0, 0);
                postInvalidateOnAnimation();
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Touch coordinates are relative to the view while children sit in content
                // coordinates, so scrollX is added; the vertical offset is always 0 here.
                int x = (int) e.getX() + getScrollX();
                int y = (int) e.getY();
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    if (x >= child.getLeft() && x < child.getRight()
                            && y >= child.getTop() && y < child.getBottom()) {
                        // The child index equals the adapter position because populate adds one
                        // child per item, in order.
                        performItemClick(child, i, mAdapter.getItemId(i));
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Sets the adapter and shows its items, following its later changes.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        populate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the item at the given position to the start of the list.
     */
    @Override
    public void setSelection(int position) {
        // Positions outside the current children are ignored, and the target is clamped, so items
        // near the end scroll only as far as mMaxScrollX allows.
        if (position >= 0 && position < getChildCount())
            scrollToClamped(getChildAt(position).getLeft() - getPaddingLeft());
    }

    /**
     * Rebuilds one child view per adapter item and scrolls back to the start.
     */
    private void populate() {
        // Every child is made anew with no convertView, so no views are reused; the in-layout add
        // and remove calls avoid a layout pass per child, leaving one requestLayout at the end.
        removeAllViewsInLayout();
        mScroller.forceFinished(true);
        scrollTo(0, 0);
        if (mAdapter != null) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                View child = mAdapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null)
                    params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                addViewInLayout(child, -1, params, true);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int innerHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        // Only an exact height is forced on children; otherwise each takes its own height and the
        // tallest sets the list height.
        int childHeightSpec = heightMode == MeasureSpec.EXACTLY
                ? MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // Children are never limited in width, since the row may extend past the view and scroll.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int totalWidth = 0;
        int maxHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            totalWidth += child.getMeasuredWidth();
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }
        setMeasuredDimension(
                resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
        }
        // The limit is how far content plus padding extends past the view: children of 300 and 300
        // with paddings of 10 in a view 400 wide give 10 + 600 + 10 - 400 = 220. Content narrower
        // than the view gives 0, so it cannot scroll.
        mMaxScrollX = Math.max(0, x + getPaddingRight() - (right - left));
        // Re-clamps the current offset, since fewer items or a wider view can lower the limit.
        scrollToClamped(getScrollX());
    }

    /**
     * Passes touches to the items and to the drag, fling and tap handling.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Children get the event first, and the detector still sees every event, so a drag scrolls
        // the row even when a child consumes the touch.
        boolean handled = super.dispatchTouchEvent(ev);
        return mGestureDetector.onTouchEvent(ev) || handled;
    }

    /**
     * Moves on a running fling.
     */
    @Override
    public void computeScroll() {
        // While the fling runs, each frame moves to its current position and requests another
        // frame.
        if (mScroller.computeScrollOffset()) {
            scrollToClamped(mScroller.getCurrX());
            postInvalidateOnAnimation();
        }
    }

    private void scrollToClamped(int x) {
        scrollTo(Math.max(0, Math.min(x, mMaxScrollX)), 0);
    }
}
