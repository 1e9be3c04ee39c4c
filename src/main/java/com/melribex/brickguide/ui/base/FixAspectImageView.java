package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image view whose height follows its width in the aspect of a given size, so that a cell can be
 * sized before its image is loaded.
 */
public class FixAspectImageView extends AppCompatImageView {

    private int mInitWidth;
    private int mInitHeight;

    /**
     * Creates the view in code.
     *
     * @param context context
     */
    public FixAspectImageView(Context context) {
        super(context);
    }

    /**
     * Creates the view from a layout.
     *
     * @param context context
     * @param attrs layout attributes
     */
    public FixAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the size whose aspect the view keeps, typically the size of the image to show.
     *
     * @param width width of the image
     * @param height height of the image
     */
    public void setInitSize(int width, int height) {
        mInitWidth = width;
        mInitHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mInitWidth <= 0 || mInitHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, (int) ((long) width * mInitHeight / mInitWidth));
    }
}
