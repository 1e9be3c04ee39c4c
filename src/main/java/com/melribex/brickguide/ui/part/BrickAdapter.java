/*
 * Binds BrickQuantity entries to the item_brick row layout. Each row shows the quantity as text,
 * loads the part's image by its part id, and can draw a border around the row. The order of the
 * child view id array sets the slot numbers used in update: slot 0 is the image, 1 is the quantity
 * text and 2 is the row layout.
 */
package com.melribex.brickguide.ui.part;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

public class BrickAdapter extends SingleTypeAdapter<BrickQuantity> {
    public static final String TAG = "BrickAdapter";

    /**
     * Read in update when a row is bound, so a change affects only rows bound after it.
     */
    boolean showBorder = false;

    SparseArray<ImageView> queries = new SparseArray<>();

    Context mContext;

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public BrickAdapter(Context context) {
        super(context, R.layout.item_brick);
        mContext = context.getApplicationContext();
    }

    @Override
    protected int[] getChildViewIds() {
        return new int[]{R.id.iv_brick, R.id.tv_quantity, R.id.layout_brick_item};
    }

    @Override
    protected void update(int position, BrickQuantity item) {
        if (showBorder) {
            getView(2, View.class).setBackgroundResource(R.drawable.border_brick);
        }

        // A quantity of 3 shows as "x 3".
        setText(1, "x " + Integer.toString(item.getQuantity()));
        ImageView iv = imageView(0);

        BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
        options.imageResOnFail = R.drawable.brick_default_loading;

        // The raw part image URL goes through secureUrl first and webpUrl second. A failed load
        // shows the loading drawable.
        String url = UrlHelper.webpUrl(UrlHelper.secureUrl(UrlGenerator.getPartImageUrl(item.getPartId())));
        BGImageLoader.displayImage(url, iv, options);
    }
}
