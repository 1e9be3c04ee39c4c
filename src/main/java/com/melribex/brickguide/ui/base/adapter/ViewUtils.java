package com.melribex.brickguide.ui.base.adapter;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.TouchDelegate;
import android.view.View;

/**
 * View utility methods.
 */
public class ViewUtils {

    private ViewUtils() {
        // Utility classes shouldn't be instantiable
    }

    /**
     * Helper method to handle Integer Flags for the visibility. If visibility is set, to the
     * specified visibility is set, but only if it changes. The specified view is returned.
     *
     * @param view View to set the visibility of.
     * @param gone State to set
     * @return view.
     */
    public static <V extends View> V setGone(V view, boolean gone) {
        // A null view does nothing and null is returned.
        if (view != null) {
            if (gone) {
                // setVisibility is called only when the state differs. Not gone means VISIBLE, so
                // a view that was INVISIBLE becomes visible.
                if (View.GONE != view.getVisibility())
                    view.setVisibility(View.GONE);
            } else {
                if (view.getVisibility() != View.VISIBLE)
                    view.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Helper method to handle Integer Flags for the visibility. If visibility is set, to the
     * specified visibility is set, but only if it changes. The specified view is returned.
     *
     * @param view View to set the visibility of.
     * @param invisible State to set
     * @return view.
     */
    public static <V extends View> V setInvisible(V view, boolean invisible) {
        if (view != null) {
            if (invisible) {
                // Not invisible likewise means VISIBLE, so passing false also shows a view that
                // was GONE.
                if (View.INVISIBLE != view.getVisibility())
                    view.setVisibility(View.INVISIBLE);
            } else {
                if (view.getVisibility() != View.VISIBLE)
                    view.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Helper method to add a specified number of pixels onto the hit rectangle of a view, however
     * the specified number of pixels will be interpreted in densityDpi
     *
     * @param dpi Pixels to add.
     * @param delegate Delegate view, which size will be increased.
     */
    public static void increaseHitRectBy(int dpi, final View delegate) {
        // One value is applied to all four sides.
        increaseHitRectBy(dpi, dpi, dpi, dpi, delegate);
    }

    /**
     * Helper method to add a specified number of pixels onto the hit rectangle of a view, however
     * the specified number of pixels will be interpreted in densityDpi
     *
     * @param top Pixels to add at top (north side)
     * @param left Pixels to add at left (west side)
     * @param bottom Pixels to add at bottom (south side)
     * @param right Pixels to add at right (east side)
     * @param delegate Delegate view, which size will be increased.
     */
    public static void increaseHitRectBy(int top, int left, int bottom, int right,
            final View delegate) {
        final View parent = (View) delegate.getParent();
        // Without a parent or context the call does nothing, and it is not retried once the view
        // is attached.
        if (parent == null || delegate.getContext() == null)
            return;

        // Register function to execute after display
        parent.post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the UI thread, so the hit rect reflects the view's bounds
                // after the pending layout, and the density is read at that time.
                float densityDpi = delegate.getContext().getResources()
                        .getDisplayMetrics().densityDpi;

                // The hit rectangle of the delegate view
                Rect rect = new Rect();
                // A parent holds a single TouchDelegate, so enlarging a second child of the same
                // parent replaces the first child's enlargement.
                delegate.getHitRect(rect);

                // Top and left are subtracted and bottom and right added, so every positive value
                // grows the area outward.
                rect.top -= transformToDensityPixel(top, densityDpi); // increase top hit area
                rect.left -= transformToDensityPixel(left, densityDpi); // increase left hit area
                rect.bottom += transformToDensityPixel(bottom, densityDpi); // increase bottom hit
                                                                           // area
                rect.right += transformToDensityPixel(right, densityDpi); // increase right hit area

                // Set the new touch delegate
                parent.setTouchDelegate(new TouchDelegate(rect, delegate));
            }
        });
    }

    /**
     * Transforms the given pixels into pixels with a specific density
     *
     * @param pixels Pixels to transform
     * @param pixelAtDensity Density pixels at (e.g. disp.densityDpi)
     *
     * @return Transformed density pixels
     */
    public static int transformToDensityPixel(int pixels, DisplayMetrics pixelAtDensity) {
        return transformToDensityPixel(pixels, pixelAtDensity.densityDpi);
    }

    /**
     * Transforms the given pixels into pixels with a specific density
     *
     * @param pixels Pixels to transform
     * @param pixelAtDensity Density pixels at (e.g. disp.densityDpi)
     *
     * @return Transformed density pixels
     */
    public static int transformToDensityPixel(int pixels, float pixelAtDensity) {
        return (int) (pixels * pixelAtDensity / DisplayMetrics.DENSITY_DEFAULT);
    }
}
