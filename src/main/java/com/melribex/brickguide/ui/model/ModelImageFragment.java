/*
 * Lists the images of one model in a two-column staggered grid loaded straight from the network,
 * with separate views for the loading, empty and failed states. refreshImages drives these states:
 * it shows the spinner and posts the query. On a reply it fills the shared images list, shows
 * either the grid or the empty text, and puts the image count in the tab caption if an updater was
 * set. On failure it shows the retry layout. The isRefreshing flag allows one request at a time,
 * and tapping a grid cell opens the viewer at that image.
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ModelImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdModelQueryImage;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class ModelImageFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {

    public static final String TAG = "ModelImageFragment";
    /**
     * Argument key for the model id. Without arguments, mModelId stays 0.
     */
    public static final String FIELD_MODEL_ID = "ModelId";
    private RecyclerView mRecyclerView;
    private ThumbAdapter adapter;
    private int mModelId;
    private TextView tvEmpty;
    private RelativeLayout layoutLoadFailed;
    private ProgressBar pbLoading;
    /**
     * Set when a request starts and cleared on the UI thread by its success or failure handler.
     */
    private boolean isRefreshing = false;

    private TabCaptionUpdater captionUpdater = null;

    /*Image list*/
    private ArrayList<ModelImage> images = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /* Get Parameters */
        Bundle arguments = getArguments();
        if(arguments !=null){
            mModelId = arguments.getInt(FIELD_MODEL_ID);
        }
    }


    /**
     * Grid cell adapter. It is static and reads only the bound item, so it holds no reference to
     * the fragment.
     */
    public static class ThumbAdapter extends BaseQuickAdapter<ModelImage, BaseViewHolder> {

        public ThumbAdapter(List<ModelImage> data) {
            super(R.layout.item_model_image_small, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, ModelImage image) {
            // Items that are null or have no small URL bind nothing.
            if (null == image || TextUtils.isEmpty(image.smallUrl)) {
                return;
            }

            ImageView imageView = baseViewHolder.getView(R.id.iv_small);
            if (null != imageView && !TextUtils.isEmpty(image.smallUrl)) {
                /* Load Image URL */
                String url = UrlHelper.secureUrl(image.smallUrl);

                BGImageLoader.DisplayOptions op = new BGImageLoader.DisplayOptions();
                op.imageResOnFail = R.drawable.default_small_image_error;
                op.imageResOnLoading = R.drawable.default_small_image_loading;
                op.signature = url + image.timestamp;

                BGImageLoader.displayImage(url, imageView, op);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brickset_image_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity activity = getActivity();
        if(null == activity) {
            return;
        }

        tvEmpty = finder.find(R.id.tv_empty);
        layoutLoadFailed = finder.find(R.id.layout_load_failed);
        pbLoading = finder.find(R.id.pb_loading);

        mRecyclerView = finder.find(R.id.grid);
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // The adapter holds the images list itself, so refreshImages updates the grid by changing
        // that list and calling notifyDataSetChanged.
        adapter = new ThumbAdapter(images);
        mRecyclerView.setAdapter(adapter);

        // When there is no connection, no request is made at this point.
        if (NetUtils.isNetworkConnected(activity)) {
            refreshImages();
        }

        // Grid positions are indexes into the images list, so the viewer receives the same list
        // along with the tapped position.
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            Intent intent = new Intent(getActivity(), ModelImageViewerActivity.class);
            intent.putExtra("position", position);
            intent.putParcelableArrayListExtra("image_list", images);
            startActivity(intent);
        });

        // Tapping the failure layout retries. Taps made while a request is pending are ignored by
        // the isRefreshing guard.
        layoutLoadFailed.setOnClickListener(v -> {
            refreshImages();
        });
    }

    private void refreshImages() {
        Log.i(TAG, "refreshImages");

        // Drops overlapping calls, such as a second retry tap before the first reply arrives.
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;

        // While the request runs, only the spinner is visible.
        layoutLoadFailed.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);

        mRecyclerView.setVisibility(View.GONE);

        /*NetWork*/
        CmdModelQueryImage.post(NetCmdHelper.getBasicParams(getActivity()),
                mModelId, images1 -> {

                    Activity activity = getActivity();
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        Log.i(TAG, String.format("queryImage get images %d", images1.size()));
                        // Cleared first so that a later refresh can start.
                        isRefreshing = false;

                        layoutLoadFailed.setVisibility(View.GONE);

                        pbLoading.setVisibility(View.GONE);

                        // Changes the list instance the adapter holds instead of assigning a new
                        // list, which the adapter would not see.
                        images.clear();
                        images.addAll(images1);
                        adapter.notifyDataSetChanged();

                        if (tvEmpty != null) {
                            if (images.size() > 0) {
                                tvEmpty.setVisibility(View.GONE);
                            } else {
                                tvEmpty.setVisibility(View.VISIBLE);
                            }
                        }

                        // A reply with 0 images shows the empty text and hides the grid; a reply
                        // with 4 shows the grid.
                        if (images.size() == 0) {
                            mRecyclerView.setVisibility(View.GONE);
                        } else {
                            mRecyclerView.setVisibility(View.VISIBLE);
                        }

                        // The caption is the tab title followed by the count in parentheses, e.g.
                        // "(4)" for four images. getContext is checked because getString needs the
                        // fragment to be attached.
                        if (null != captionUpdater && null != getContext()) {
                            String caption = String.format("%s (%d)", getString(R.string.tab_images), images.size());
                            Log.i(TAG, "Update caption : " + caption);
                            captionUpdater.updateCaption(this, caption);
                        }
                    });
                }, (errorCode, errorMsg) -> {
                    Activity activity = getActivity();
                    if (null == activity || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        Log.i(TAG, "request failed. " + errorMsg);
                        // Clears the flag so that tapping the now-visible failure layout can
                        // retry.
                        isRefreshing = false;
                        showLoadingFailed();
                        ToastUtils.show(activity,  NetworkManager.getErrorMessage(activity, errorCode, errorMsg));
                    });
                });
    }

    /**
     * Shows only the failure layout. The null checks let this run even if the views have not been
     * looked up yet.
     */
    public void showLoadingFailed() {
        if (null != layoutLoadFailed) {
            layoutLoadFailed.setVisibility(View.VISIBLE);
        }
        if (null != tvEmpty) {
            tvEmpty.setVisibility(View.GONE);
        }
        if (null != pbLoading) {
            pbLoading.setVisibility(View.GONE);
        }
        if (null != mRecyclerView) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        this.captionUpdater = updater;
    }
}
