// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served by any registry here): only
// the members this app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

/**
 * Told when the user taps inside the shown image.
 */
public interface OnPhotoTapListener {

    /**
     * Called with the tap position as fractions (0 to 1) of the image's width and height.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
