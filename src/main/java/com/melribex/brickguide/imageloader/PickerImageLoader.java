package com.melribex.brickguide.imageloader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import com.lzy.imagepicker.loader.ImageLoader;

import java.io.File;

/**
 * Lets the image picker show local image files through BGImageLoader.
 */
public class PickerImageLoader implements ImageLoader {

    /**
     * Shows the file at path in imageView, scaled down to fit width by height when both are given.
     */
    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
        // Picasso scales to fit only with a positive target size.
        if (width > 0 && height > 0) {
            options.resizeWidth = width;
            options.resizeHeight = height;
            options.centerInside = true;
        }
        BGImageLoader.displayImage(Uri.fromFile(new File(path)).toString(), imageView, options);
    }
}
