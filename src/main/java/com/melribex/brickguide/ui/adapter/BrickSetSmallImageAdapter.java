package com.melribex.brickguide.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.entity.ProductImage;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

/**
 * Binds a ProductImage's small URL into the single iv_small view. Rows with a null item or an
 * empty small URL are left as they are.
 */
public class BrickSetSmallImageAdapter extends SingleTypeAdapter<ProductImage> {

    public static final String TAG = "BrickSetSmallImageAdapter";

    Context mContext;

    public BrickSetSmallImageAdapter(Context mContext) {
        super(mContext, R.layout.item_brickset_image_small);
        // Keeps the application context rather than the one passed in, so the adapter does not
        // hold on to the caller's Activity.
        this.mContext = mContext.getApplicationContext();
        // The timeout is set on the static NetworkManager.client, so it applies to every request
        // through that client, not just this adapter's.
        NetworkManager.client.setTimeout(DEFAULT_TIMEOUT);
    }


    final int DEFAULT_TIMEOUT = 30 * 1000;

    @Override
    protected int[] getChildViewIds() {
        return new int[] {R.id.iv_small};
    }

    @Override
    protected void update(int position, ProductImage item) {
        if(item == null)
            return;
        if(TextUtils.isEmpty(item.getSmallUrl()))
            return;
        ImageView iv = imageView(0);
        if(iv == null)
            return;
        if(TextUtils.isEmpty(item.getSmallUrl()))
            return;
        String imageUrl = item.getSmallUrl();

        BGImageLoader.DisplayOptions imageOptions = new BGImageLoader.DisplayOptions();
        imageOptions.imageResOnFail = R.drawable.default_small_image_error;
        imageOptions.imageResOnLoading = R.drawable.default_small_image_loading;
        // Appending the timestamp gives a new cache key whenever the timestamp changes, even if
        // the URL is the same. For example, "a.jpg" with timestamp 42 becomes "a.jpg42".
        // The signature is Picasso's stable cache key; Picasso caches by default.
        imageOptions.signature = imageUrl + Long.toString(item.getTimestamp());

        BGImageLoader.displayImage(imageUrl, iv, imageOptions);
    }
}
