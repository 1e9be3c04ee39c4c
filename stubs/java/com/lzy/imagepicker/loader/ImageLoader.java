// Stand-in for ImagePicker (com.lzy.widget:imagepicker, not served by any registry here): only the
// members this app calls.
package com.lzy.imagepicker.loader;

import android.app.Activity;
import android.widget.ImageView;

/**
 * Loads a local image file into a view for the picker's screens.
 */
public interface ImageLoader {

    /**
     * Shows the image file at path in imageView, scaled to about width by height pixels.
     */
    void displayImage(Activity activity, String path, ImageView imageView, int width, int height);
}
