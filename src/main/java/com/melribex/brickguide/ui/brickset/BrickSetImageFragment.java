/*
 * Shows a three-column grid of thumbnail images for one set and loads that list over the network,
 * using the set number passed in the fragment arguments. onCreate reads the set number, and
 * onViewCreated binds the views, attaches the adapter to the shared images list and starts a load
 * only when the device is online. refreshImages switches the view to its loading state and posts
 * the query. Its callbacks move to the UI thread, refill the list in place, show either the grid
 * or the empty text, and put the image count into the tab caption. Tapping a thumbnail opens the
 * full-screen viewer, and tapping the failure layout starts another load.
 */
package com.melribex.brickguide.ui.brickset;

import android.annotation.SuppressLint;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.ProductImage;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdProductQueryImage;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BrickSetImageFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
    public static final String TAG = "BrickSetImageFragment";

    /**
     * Argument key for the set number; if the arguments lack it, setNumber stays null and is
     * passed to the query as it is.
     */
    public static final String FIELD_SET_NUMBER = "SetNumber";

    private RecyclerView mRecyclerView;
    private ThumbAdapter mAdapter;
    private RelativeLayout layoutLoadFailed;
    private TextView tvEmpty;
    private ProgressBar pbLoading;

    /**
     * Blocks a second request while one is pending, for example repeated retry taps; both network
     * callbacks clear it on the UI thread.
     */
    private boolean isRefreshing = false;
    /**
     * Supplied through setTabCaptionUpdater; while it is null, a load still fills the grid but no
     * caption is set.
     */
    private TabCaptionUpdater captionUpdater = null;
    private String setNumber;
    /**
     * The same list instance is held by the adapter and sent to the viewer, so it is changed in
     * place and never reassigned.
     */
    private ArrayList<ProductImage> images = new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            setNumber = bundle.getString(FIELD_SET_NUMBER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brickset_image_list, container, false);
    }

    @SuppressLint("NotifyDataSetChanged")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        tvEmpty = finder.find(R.id.tv_empty);

        layoutLoadFailed = finder.find(R.id.layout_load_failed);
        pbLoading = finder.find(R.id.pb_loading);
        mRecyclerView = finder.find(R.id.grid);
        // Three columns, scrolling vertically.
        mRecyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        mAdapter = new ThumbAdapter(images);
        mRecyclerView.setAdapter(mAdapter);
        // When offline no request is sent here; the views stay as the layout inflates them until
        // the failure layout is tapped.
        if (activity != null && NetUtils.isNetworkConnected(activity)) {
            refreshImages();
        }

        //Show large image
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            // The viewer receives the whole list plus the tapped index, so it can page through
            // every image starting at the tapped one.
            Intent intent = new Intent(getActivity(), BrickSetImageViewerActivity.class);
            intent.putExtra(BrickSetImageViewerActivity.POSITION, position);
            intent.putParcelableArrayListExtra(BrickSetImageViewerActivity.IMAGE_LIST, images);
            startActivity(intent);
        });

        // Retry path; refreshImages ignores the tap while a request is still pending.
        layoutLoadFailed.setOnClickListener(v -> {
            refreshImages();
        });
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: adapter.setNewData(null);");
        // Empties the adapter's data before the fragment is destroyed.
        mAdapter.setNewData((List<ProductImage>) null);
        super.onDestroy();
    }

    private void refreshImages() {
        Log.i(TAG, "refreshImages");
        if (isRefreshing) {
            return;
        }
        isRefreshing = true;
        // During a load only the progress bar is visible.
        layoutLoadFailed.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);

        // The callbacks can arrive after the fragment has left its activity, so each one checks
        // the activity before touching views and then switches to the UI thread.
        CmdProductQueryImage.post(NetCmdHelper.getBasicParams(getActivity()), setNumber, images -> {
            Activity mActivity = getActivity();
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            getActivity().runOnUiThread(() -> {
                // The lambda parameter images shadows the field, which is why the field is reached
                // as this.images below.
                Log.i(TAG, String.format("queryImage get images %d", images.size()));

                isRefreshing = false;
                layoutLoadFailed.setVisibility(View.GONE);
                pbLoading.setVisibility(View.GONE);

                // Replacing the contents rather than the list keeps the adapter's reference valid.
                // For example, 5 returned images hide the empty text, show the grid and set the
                // caption to the tab_images text followed by "(5)".
                this.images.clear();
                this.images.addAll(images);
                mAdapter.notifyDataSetChanged();
                if (tvEmpty != null) {
                    tvEmpty.setVisibility(this.images.size() > 0 ? View.GONE : View.VISIBLE);
                }
                // With zero images the grid is hidden and the empty text shown instead.
                mRecyclerView.setVisibility(this.images.size() == 0 ? View.GONE : View.VISIBLE);
                if (captionUpdater != null && getContext() != null) {
                    String caption = String.format("%s (%d)", getString(R.string.tab_images), this.images.size());
                    Log.i(TAG, "Update caption : " + caption);
                    captionUpdater.updateCaption(this, caption);
                }
            });
        }, (httpCode, message) -> {
            // Failure callback: receives the HTTP code and message, which NetworkManager turns
            // into the toast text.
            Activity mActivity = getActivity();
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            mActivity.runOnUiThread(() -> {
                Log.i(TAG, "request failed. " + message);
                isRefreshing = false;
                // Only the failure layout stays visible; the previously loaded items remain in the
                // adapter behind the hidden grid.
                showLoadingFailed();
                ToastUtils.show(mActivity, NetworkManager.getErrorMessage(mActivity, httpCode, message));
            });
        });
    }

    /**
     * Each view is null-checked because the views are bound only in onViewCreated.
     */
    public void showLoadingFailed() {
        if (layoutLoadFailed != null) {
            layoutLoadFailed.setVisibility(View.VISIBLE);
        }
        if (tvEmpty != null) {
            tvEmpty.setVisibility(View.GONE);
        }
        if (pbLoading != null) {
            pbLoading.setVisibility(View.GONE);
        }
        if (mRecyclerView != null) {
            mRecyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        this.captionUpdater = updater;
    }

    /**
     * Binds each ProductImage to a small image cell by loading its small URL.
     */
    public static class ThumbAdapter extends BaseQuickAdapter<ProductImage, BaseViewHolder> {

        public ThumbAdapter(List<ProductImage> setPieces) {
            super(R.layout.item_brickset_image_small, setPieces);
        }

        @Override
        protected void convert(BaseViewHolder holder, ProductImage item) {
            ImageView imageView = holder.getView(R.id.iv_small);
            // Items without a small URL get an empty image, so a recycled view shows nothing old.
            if (item == null || TextUtils.isEmpty(item.getSmallUrl())) {
                if (imageView != null) {
                    imageView.setImageDrawable(null);
                }
                return;
            }
            // After the check above, only a missing image view can still lead to this return.
            if (imageView == null || TextUtils.isEmpty(item.getSmallUrl())) {
                return;
            }
            String imageUrl = item.getSmallUrl();
            // The stored small URL is first prefixed with the cloud server base, then passed
            // through webpUrl.
            String smallUrl = UrlHelper.webpUrl(UrlGenerator.addUrlCloudServerBase(imageUrl));
            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
            options.imageResOnFail = R.drawable.default_small_image_error;
            options.imageResOnLoading = R.drawable.default_small_image_loading;
            // The signature changes whenever either the URL or the item's timestamp changes.
            options.signature = smallUrl + Long.toString(item.getTimestamp());
            BGImageLoader.displayImage(smallUrl, imageView, options);
        }
    }
}
