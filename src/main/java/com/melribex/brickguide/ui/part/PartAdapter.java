/*
 * Binds BrickQuantity entries to the item_part layout for the BaseQuickAdapter grid used by the
 * part list. For each item, convert sets the quantity label and starts an image load for its part
 * id, with separate placeholder drawables for loading and for failure.
 */
package com.melribex.brickguide.ui.part;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class PartAdapter extends BaseQuickAdapter<BrickQuantity, BaseViewHolder> {

    public PartAdapter(List<BrickQuantity> data) {
        super(R.layout.item_part, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BrickQuantity item) {
        helper.setText(R.id.tv_quantity, "x " + item.getQuantity());

        ImageView iv = helper.getView(R.id.iv_brick);

        BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
        options.imageResOnFail = R.drawable.brick_default_error;
        options.imageResOnLoading = R.drawable.brick_default_loading;

        // The raw part image URL goes through secureUrl and then webpUrl, and is handed to
        // BGImageLoader with the placeholders above.
        String url = UrlHelper.webpUrl(UrlHelper.secureUrl(UrlGenerator.getPartImageUrl(item.getPartId())));
        BGImageLoader.displayImage(url, iv, options);
    }
}
