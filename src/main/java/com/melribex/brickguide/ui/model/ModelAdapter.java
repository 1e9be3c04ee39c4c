/*
 * Binds each ModelInfo to one list row: the name and brick count go into text views, and a preview
 * image is loaded from the URL that UrlGenerator builds for that model. BaseQuickAdapter calls
 * convert for each item it shows. Implementing LoadMoreModule lets the list page in more items
 * through the module created below.
 */
package com.melribex.brickguide.ui.model;

import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.BaseLoadMoreModule;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.network.UrlGenerator;

import java.util.List;

public class ModelAdapter extends BaseQuickAdapter<ModelInfo, BaseViewHolder> implements LoadMoreModule {
    private static final String TAG = "ModelAdapter";

    public ModelAdapter(List<ModelInfo> modelInfos){
        super(R.layout.item_modelinfo, modelInfos);
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, ModelInfo modelInfo) {
        baseViewHolder.setText(R.id.tv_name, modelInfo.getName());
        baseViewHolder.setText(R.id.tv_brick_quantity, Integer.toString(modelInfo.getBrickQuantity()));

        ImageView ivPreview = baseViewHolder.getView(R.id.iv_preview);


        // The URL is built once to test it and again to use it. When it is empty, no image load is
        // started and the model is only logged.
        if (!TextUtils.isEmpty(UrlGenerator.downloadModelImage(modelInfo))) {
            /* Load Image URL */
            String url = UrlGenerator.downloadModelImage(modelInfo);

            BGImageLoader.DisplayOptions op = new BGImageLoader.DisplayOptions();
            op.imageResOnFail = R.drawable.model_default_error;
            op.imageResOnLoading = R.drawable.model_default_loading;
            // Adding the model's timestamp makes the signature change whenever the timestamp
            // changes, even if the URL stays the same.
            op.signature = url + modelInfo.getTimestamp();
            // On a failed load, the loader's cache for this URL is cleared so that a later bind
            // does not reuse that entry.
            op.onFailedListener = () -> {
                Log.i(TAG, String.format("BGImageLoader: Display failed: %s", url));
                BGImageLoader.clearCache(url);
            };
            BGImageLoader.displayImage(url, ivPreview, op);
        } else {
            Log.i(TAG, String.format("url is empty: %s", modelInfo));
        }
    }
    /**
     * Returns a new module that wraps the given adapter. BaseQuickAdapter drives loading more
     * pages through this module.
     */
    @Override
    public BaseLoadMoreModule addLoadMoreModule(BaseQuickAdapter<?, ?> baseQuickAdapter) {
        return new BaseLoadMoreModule(baseQuickAdapter);
    }
    }
