/*
 * Shows the details of one model, read from the local database by the id given in the fragment
 * arguments, along with a banner of its images. The banner first shows the images already stored
 * for the model while a network query for the same model runs. When the reply holds images that
 * differ from the stored rows, they are written to the database and the banner is reloaded from
 * there. The images list mirrors what the banner shows and is handed to the image viewer when a
 * banner item is tapped.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ModelImageDB;
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdModelQueryImage;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ModelDesFragment extends DialogFragment {

    /**
     * Argument key for the model id. If there are no arguments, modelId stays 0.
     */
    public static final String FIELD_ID = "MODEL_ID";
    private static final String TAG = "MocDesFragment";

    private int modelId;
    private ModelInfo mModelInfo;
    private BGABanner mBanner;

    /*Image list*/
    private ArrayList<ModelImage> images = new ArrayList<>();

    /**
     * Binds each banner slot from the image's small URL after webpUrl converts it. The timestamp
     * in the signature changes the cache key when an image is updated under the same URL. An empty
     * URL is only logged.
     */
    BGABanner.Adapter<ImageView, ModelImage> mBannerAdapter = (banner, itemView, model, position) -> {
        String url = model.smallUrl;
        if (!TextUtils.isEmpty(url)) {
            String finalUrl = UrlHelper.webpUrl(url);

            BGImageLoader.DisplayOptions op = new BGImageLoader.DisplayOptions();
            op.imageResOnFail = R.drawable.default_image;
            op.signature = finalUrl + model.timestamp;

            BGImageLoader.displayImage(finalUrl, itemView, op);
        } else {
            Log.i(TAG, String.format("url is empty: %s", model));
        }
    };
    /**
     * Passes the tapped position and the whole images list, so the viewer opens on that image. The
     * list is filled by reloadImages in banner order, so the position lines up with it.
     */
    BGABanner.Delegate<ImageView, ModelImage> mBannerDelegate = (banner, itemView, model, position) -> {
        Intent intent = new Intent(getActivity(), ModelImageViewerActivity.class);
        intent.putExtra("position", position);
        intent.putParcelableArrayListExtra("image_list", images);
        startActivity(intent);
    };

    /* Life Cycle */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Get Parameters */
        Bundle arguments = getArguments();
        if(arguments !=null){
            // getInt returns 0 when the key is missing.
            modelId = arguments.getInt(FIELD_ID);
            Log.i(TAG, String.format("onCreate:modelId: %s",modelId));
        }else {
            Log.i(TAG, "onCreate: modelId is null");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_model_des, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If there is no stored row for this id, the method returns here. The text fields and
        // banner stay unset and no image query is sent.
        mModelInfo = ModelDB.queryInfo(getContext(),modelId);
        if (null == mModelInfo) {
            return;
        }

        finder.setText(R.id.tv_name, mModelInfo.getName());
        finder.setText(R.id.tv_author, mModelInfo.getAuthor());
        finder.setText(R.id.tv_release_date, mModelInfo.getReleaseDate());
        finder.setText(R.id.tv_brick_quantity, Integer.toString(mModelInfo.getBrickQuantity()));
        finder.setText(R.id.tv_des, mModelInfo.description);
        Log.i(TAG, String.format("onViewCreated: mModelInfo.description: %s",mModelInfo.description));

        mBanner = (BGABanner) finder.find(R.id.banner);
        mBanner.setAdapter(mBannerAdapter);
        mBanner.setDelegate(mBannerDelegate);

        // The request is posted first, but its reply arrives later, so the banner shows stored
        // images at once and is reloaded only if the reply changes the database.
        this.refreshImages();
        this.reloadImages();
    }

    private void reloadImages() {
        // With no stored images, the banner and the images list keep their earlier contents.
        List<ModelImage> list = ModelImageDB.queryByModelId(getContext(), modelId);
        if (list.size() == 0) {
            return;
        }

        // Builds a caption list the same length as the images, with blank captions.
        List<String> tips = new ArrayList<>();
        for (ModelImage image : list) {
            tips.add("");
        }

        Log.i(TAG, String.format("reloadImages: %d", list.size()));
        // Auto-play is on only when there are two or more images.
        mBanner.setAutoPlayAble(list.size() > 1);
        mBanner.setData(list, tips);

        // Updated after the banner so the viewer's list matches what the banner shows.
        images.clear();
        images.addAll(list);
    }

    private void refreshImages() {
        /*NetWork*/
        CmdModelQueryImage.post(NetCmdHelper.getBasicParams(getActivity()),
                modelId, images1 -> {

                    // The reply is dropped if the fragment has lost its activity or the activity
                    // is finishing. Otherwise it is handled on the UI thread, where the banner can
                    // be touched.
                    Activity activity = getActivity();
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        Log.i(TAG, String.format("queryImage get images %d", images1.size()));

                        int modify_count = 0;
                        for (ModelImage image : images1) {
                            ModelImage first = ModelImageDB.queryById(getContext(), image.id);
                            // An image that differs from its stored row, or has no stored row
                            // (first is null), is passed to update, and modify_count adds up what
                            // update returns. Example: a reply of three images with one changed
                            // calls update once.
                            if (!image.equals(first)) {
                                modify_count += ModelImageDB.update(getContext(), image);
                            }
                        }

                        // The banner is reloaded only when something was written, so an unchanged
                        // reply leaves it as it is.
                        if (modify_count > 0) {
                            Log.i(TAG, String.format("refreshImages: updated: %d", modify_count));
                            reloadImages();
                        }
                    });
                }, (errorCode, errorMsg) -> {
                    Activity activity = getActivity();
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(() -> {
                        Log.i(TAG, "request failed. " + errorMsg);
                        // On failure the stored images stay on screen, and a toast shows the
                        // message that NetworkManager maps from the error code.
                        ToastUtils.show(activity,  NetworkManager.getErrorMessage(activity, errorCode, errorMsg));
                    });
                });
    }
}
