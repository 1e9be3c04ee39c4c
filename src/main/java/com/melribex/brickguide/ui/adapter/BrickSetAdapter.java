/*
 * Binds ProductInfo records to item_brickset rows in a BaseQuickAdapter list with load-more
 * support. For each row, convert fills the text fields, shows the minifig row only when the count
 * is above zero, and loads the product image through BGImageLoader with loading and failure
 * placeholders.
 */
package com.melribex.brickguide.ui.adapter;

import android.text.TextUtils;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.data.LegoThemes;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class BrickSetAdapter extends BaseQuickAdapter<ProductInfo, BaseViewHolder>
        implements LoadMoreModule {
    public BrickSetAdapter(List<ProductInfo> data) {
        super(R.layout.item_brickset, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, ProductInfo item) {
        // Set values to views
        helper.setText(R.id.tv_name, item.getName() + "(" + item.getProductId() + ")");
        helper.setText(R.id.tv_number, "(" + item.getNumber() + ")");
        helper.setText(R.id.tv_theme, LegoThemes.getThemeName(getContext(), item.getTheme()));
        helper.setText(R.id.tv_age_range, item.getAgeRange());
        helper.setText(R.id.tv_year_released, item.getYearReleased());
        // The count is converted to a string because the setText(int) overload would treat the
        // number as a resource id.
        helper.setText(R.id.tv_brick_quantity, Integer.toString(item.getBrickQuantity()));

        // Both branches set visibility, so a recycled row that showed minifigs is hidden again for
        // a product with 0.
        if(item.getMinifigs() > 0) {
            helper.setVisible(R.id.layout_minifig, true);
            helper.setText(R.id.tv_minifig, Integer.toString(item.getMinifigs()));
        } else {
            helper.setVisible(R.id.layout_minifig, false);
        }

        // Load image
        ImageView imageView = helper.getView(R.id.iv_brick_set);

        String url = UrlGenerator.downloadProductImage(item.getNumber());
        // With no URL, no image is loaded and the recycled ImageView keeps whatever it showed
        // before.
        if (!TextUtils.isEmpty(url)) {
            getRecyclerView();
            url = UrlHelper.secureUrl(url);
            BGImageLoader.DisplayOptions displayOptions = new BGImageLoader.DisplayOptions();
            displayOptions.imageResOnFail = (R.drawable.brickset_default_error);
            displayOptions.imageResOnLoading = (R.drawable.brickset_default_loading);
            // The signature combines the URL and the timestamp, so it changes when either one
            // does, for example the same URL with timestamp 100 and then 200.
            displayOptions.signature = url + item.getTimestamp();
            BGImageLoader.displayImage(url, imageView, displayOptions);
        }
    }

    /**
     * Supplies the load-more module that the LoadMoreModule interface asks for.
     */
    @Override
    public BaseLoadMoreModule addLoadMoreModule(BaseQuickAdapter<?, ?> adapter) {
        return new BaseLoadMoreModule(adapter);
    }
}
