/*
 * Shows a model's description tab: a banner of images, plus the name, author, release date, brick
 * count and description text. Images arrive two ways. onViewCreated starts its own image query,
 * and setModelData replaces the list with the images and info the activity fetched, so whichever
 * result arrives last is what the banner shows. Both paths refill the shared images list and then
 * call reloadImages, which pushes the list into mBanner, so the view must already exist. Tapping a
 * banner image opens the full-screen viewer with the same list and the tapped position.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdMocQueryModelInfo;
import com.melribex.brickguide.network.command.CmdModelQueryImage;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class MocDesFragment extends DialogFragment implements MocDataListener {
    public static final String FIELD_ID = "MODEL_ID";
    private static final String TAG = "MocDesFragment";
    private int modelId;
    private BGABanner mBanner;
    private ArrayList<ModelImage> images = new ArrayList<>();
    private ModelInfo mModelInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments, modelId stays 0 and the image query below is sent with that id.
            modelId = bundle.getInt(MocDesFragment.FIELD_ID);
            Log.i(TAG, String.format("onCreate:modelId: %s", modelId));
        } else {
            Log.i(TAG, "onCreate: modelId is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_model_des, container, false);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBanner = finder.find(R.id.banner);

        mBanner.setAdapter(mBannerAdapter);
        mBanner.setDelegate(mBannerDelegate);
        refreshImages();
    }

    /**
     * Binds each ModelImage to its banner ImageView by loading the small image, with a fallback
     * drawable when loading fails.
     */
    BGABanner.Adapter<ImageView, ModelImage> mBannerAdapter = (banner, view, imageSrc, position) -> {
        ModelImage image = imageSrc;
        String url = image.smallUrl;
        // 以 url 和时间戳作为缓存签名
        if (!TextUtils.isEmpty(url)) {
            // The URL is converted first, so the cache signature below is built from the converted
            // URL plus the timestamp.
            url = UrlHelper.webpUrl(url);
            BGImageLoader.DisplayOptions option = new BGImageLoader.DisplayOptions();
            option.imageResOnFail = R.drawable.default_image;
            option.signature = url + image.timestamp;

            BGImageLoader.displayImage(url, view, option);
        } else {
            // An empty smallUrl loads nothing into the view.
            Log.i(TAG, String.format("url is empty: %s", url));
        }
    };

    /**
     * Passes the whole images list and the tapped index, so the viewer can start at that image and
     * page through the rest.
     */
    BGABanner.Delegate<ImageView, ModelImage> mBannerDelegate = (banner, view, model, position) -> {
        Intent intent = new Intent(getActivity(), ModelImageViewerActivity.class);
        intent.putExtra("position", position);
        intent.putParcelableArrayListExtra("image_list", images);
        startActivity(intent);
    };

    private void refreshUI() {
        // Stays blank until setModelData supplies the info.
        if (null == mModelInfo) {
            return;
        }
        finder.setText(R.id.tv_name, mModelInfo.getName());
        finder.setText(R.id.tv_author, mModelInfo.getAuthor());
        finder.setText(R.id.tv_release_date, mModelInfo.getReleaseDate());
        finder.setText(R.id.tv_brick_quantity, Integer.toString(mModelInfo.getBrickQuantity()));
        finder.setText(R.id.tv_des, mModelInfo.description);
    }

    private void reloadImages() {
        // The banner takes one tip per item, so an empty string is added for each image to keep
        // both lists the same size.
        List<String> tips = new ArrayList<>();
        for (ModelImage image : images) {
            tips.add("");
        }
        Log.i(TAG, String.format("reloadImages: %d", images.size()));
        // Autoplay is on only for two or more images; with zero or one image there is nothing to
        // cycle.
        mBanner.setAutoPlayAble(images.size() > 1);
        mBanner.setData(images, tips);
    }

    private void refreshImages() {
        // The callbacks return without touching the UI once the activity is gone or finishing,
        // because getActivity() would be null or the views would be dead.
        CmdModelQueryImage.post(NetCmdHelper.getBasicParams(getActivity()), modelId, (list) -> {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                Log.i(TAG, String.format("queryImage get images %d", list.size()));
                // Clearing before addAll replaces the list rather than appending to an earlier
                // result.
                images.clear();
                images.addAll(list);
                reloadImages();
            });
        }, (errorCode, message) -> {
            Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            activity.runOnUiThread(() -> {
                Log.i(TAG, "request failed. " + message);
                ToastUtils.show(activity, NetworkManager.getErrorMessage(activity, errorCode, message));
            });
        });
    }

    @Override
    public void setModelData(CmdMocQueryModelInfo.Data data) {
        // Overwrites any images that the fragment's own query loaded earlier.
        images.clear();
        images.addAll(data.images);
        mModelInfo = data.info;
        refreshUI();
        reloadImages();
    }
}
