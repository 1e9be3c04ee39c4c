// Stand-in for the youth Banner (com.youth.banner:banner, not served by any registry here): only the
// members this app calls.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Makes and fills the image view of each banner page.
 */
public abstract class ImageLoader {

    /**
     * Shows the image that path stands for in imageView.
     */
    public abstract void displayImage(Context context, Object path, ImageView imageView);

    /**
     * Creates the view of one page.
     */
    public ImageView createImageView(Context context) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }
}
