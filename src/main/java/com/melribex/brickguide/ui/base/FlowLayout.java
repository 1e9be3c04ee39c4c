/*
 * Measures and places children in rows that wrap when the next child would pass the inner width,
 * with mSpacing pixels between children and between rows. onMeasure and onLayout repeat the same
 * wrapping walk and both skip GONE children, so they must change together or the measured size and
 * the placement will disagree.
 */
package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps to a new row when a child does not fit in the
 * remaining width.
 */
public class FlowLayout extends ViewGroup {

    /**
     * Gap between children and between rows, in dp.
     */
    private static final int SPACING_DP = 4;

    private final int mSpacing;

    /**
     * Creates the layout in code.
     *
     * @param context context
     */
    public FlowLayout(Context context) {
        this(context, null);
    }

    /**
     * Creates the layout from a layout file.
     *
     * @param context context
     * @param attrs layout attributes
     */
    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts dp to pixels, rounded to nearest: at density 2.75 this is 4 * 2.75 + 0.5 =
        // 11.5, truncated to 11.
        mSpacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width nothing ever wraps, so all children share one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int usedWidth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // The x > 0 test keeps a child wider than the row on the current row, instead of
            // opening an empty row before it.
            if (x > 0 && x + w > maxWidth) {
                // Start a new row.
                height += rowHeight + mSpacing;
                x = 0;
                rowHeight = 0;
            }
            usedWidth = Math.max(usedWidth, x + w);
            // usedWidth was taken before the gap is added, so the trailing gap of a row never
            // counts toward the width.
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
        // Adds the last row, which the loop never closes; with no visible children the height
        // stays 0.
        height += rowHeight;

        int width = resolveSize(usedWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width,
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE)
                continue;
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // Same wrap test as onMeasure, shifted by the left padding, but maxRight comes from
            // the laid-out width, which can differ from the measured one.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + mSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + mSpacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}
