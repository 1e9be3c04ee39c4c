/*
 * Shows the small preview image of each ProductPdfImage in item_pdf_image_small rows by loading
 * its small URL through BGImageLoader, with loading and error placeholders.
 */
package com.melribex.brickguide.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ProductPdfImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

public class PdfSmallImageAdapter extends SingleTypeAdapter<ProductPdfImage> {
    public static final String TAG = "PdfSmallImageAdapter";
    Context mContext;
    public PdfSmallImageAdapter(Context context) {
        super(context, R.layout.item_pdf_image_small);
        // Keeps the application context rather than the caller's context.
        mContext = context.getApplicationContext();
    }

    @Override
    protected int[] getChildViewIds() {
        return new int[] {
                R.id.iv_small,
        };
    }

    @Override
    protected void update(int position, ProductPdfImage item) {
        // A null item or an empty small URL returns early, leaving a recycled row's earlier image
        // in place.
        if(item == null) return;
        if(TextUtils.isEmpty(item.getSmallUrl())) return;

        ImageView imageView = imageView(0);
        String url = item.getSmallUrl();
        if(imageView == null || TextUtils.isEmpty(url)) return;

        // The URL passes through UrlHelper.secureUrl before it is loaded.
        url = UrlHelper.secureUrl(url);
        BGImageLoader.DisplayOptions displayOptions = new BGImageLoader.DisplayOptions();
        displayOptions.imageResOnLoading = (R.drawable.default_small_image_loading);
        displayOptions.imageResOnFail = (R.drawable.default_small_image_error);
        BGImageLoader.displayImage(url, imageView, displayOptions);
    }

}
