package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom {@link android.webkit.WebView}.
 */
public class WebView extends android.webkit.WebView {

    /**
     * Inherited Constructor
     *
     * @param context context
     * @param attrs attribute set
     * @param defStyle default style
     * @param privateBrowsing whether private browsing is used
     */
    public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
        super(context, attrs, defStyle, privateBrowsing);
    }

    /**
     * Inherited Constructor
     *
     * @param context context
     * @param attrs attribute set
     * @param defStyle default style
     */
    public WebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Inherited Constructor
     *
     * @param context context
     * @param attrs attribute set
     */
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Inherited Constructor
     *
     * @param context context
     */
    public WebView(Context context) {
        super(context);
    }

    /**
     * Logic to handle horizontal scrolling though code.
     *
     * @param direction negative to check scrolling left, otherwise right
     * @return <code>true</code>, when the content can be scrolled in the given direction
     */
    private boolean canScrollCodeHorizontally(int direction) {
        // Maximum scroll offset
        final int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        // Range is scroll range minus visible extent, e.g. 1200 - 400 = 800. Zero means the
        // content fits and nothing scrolls either way.
        if (range == 0)
            return false;
        // Rightward scrolling is allowed only while offset < range - 1, so with range 800 it stops
        // at offset 799, one pixel short of the end.
        if (direction < 0) {
            // accept only if current scroll offset is > 0
            return computeHorizontalScrollOffset() > 0;
        } else {
            // -1 because else -> overscroll effect
            return (computeHorizontalScrollOffset() < (range - 1));
        }
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        return super.canScrollHorizontally(direction);
    }
}
