// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by any registry here): only
// the members this app calls.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView that shows its image fitted to the view and reports single taps that land on the
 * image, as positions relative to the image.
 */
public class PhotoView extends ImageView {
    private OnPhotoTapListener mPhotoTapListener;
    private final GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return reportTap(e.getX(), e.getY());
            }
        });
    }

    /**
     * Sets the listener told about taps on the image.
     */
    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mPhotoTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /**
     * Maps a view position onto the shown image and tells the listener when it lands on it.
     */
    private boolean reportTap(float x, float y) {
        Drawable drawable = getDrawable();
        if (mPhotoTapListener == null || drawable == null) {
            return false;
        }
        RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        Matrix matrix = getImageMatrix();
        if (matrix != null) {
            matrix.mapRect(bounds);
        }
        bounds.offset(getPaddingLeft(), getPaddingTop());
        if (!bounds.contains(x, y) || bounds.width() <= 0 || bounds.height() <= 0) {
            return false;
        }
        mPhotoTapListener.onPhotoTap(this, (x - bounds.left) / bounds.width(),
                (y - bounds.top) / bounds.height());
        return true;
    }
}
