/*
 * Shows the newest models from the local database in a grid, ordered by timestamp with the newest
 * first. Rows load in pages of 40, and a banner header can sit above the list. Pulling to refresh
 * asks DataRefresher to fetch models and banners. Three broadcast receivers, registered in
 * onActivityCreated and removed in onDestroyView, then reload the count and the first page, stop
 * the refresh spinner, or rebuild the banner. Paging state lives in mItemTotal and mItemStart, so
 * refreshItemTotal has to run before a page load for loadDataFromDb to know when the last page is
 * reached.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.BannerDB;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.entity.Banner;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.ModelManager;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.util.DBUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 最新模型列表Fragment
 */
public class ModelLatestFragment extends DialogFragment implements ModelListRefreshable, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "ModelLatestFragment";

    /**
     * Starting value of mItemPageSize, the row limit for each page read from the database.
     */
    public static final int DEFAULT_PAGE_SIZE = 40;
    private BroadcastReceiver modelUpdatedReceiver;
    private BroadcastReceiver modelRefreshReceiver;
    private BroadcastReceiver bannerUpdatedReceiver;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ModelAdapter mAdapter;
    private View mHeaderView;
    private BGABanner mBanner;
    private GridLayoutManager mLayoutManager;

    /**
     * Swipe gesture handler. The banner refresh is requested even when refreshNetwork returns
     * early for lack of a connection, so only the model fetch depends on connectivity.
     */
    @Override
    public void onRefresh() {
        refreshNetwork();

        DataRefresher.getInstance().refreshBanner(getContext());
    }

    /**
     * Starts a network fetch of models. With no connection it shows a toast and clears the spinner
     * itself, since no fetch is started. Otherwise the spinner keeps running until
     * ModelRefreshReceiver sees that DataRefresher is no longer refreshing.
     */
    private void refreshNetwork() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (!NetUtils.isNetworkConnected(activity)) {
            ToastUtils.show(activity, R.string.error_no_network);
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        DataRefresher.getInstance().refreshModels(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is inflated without a parent, so reloadBanner can use getParent() == null to
        // tell whether it has already been attached to the adapter.
        mHeaderView = inflater.inflate(R.layout.header_model_banner, null);

        return inflater.inflate(R.layout.fragment_model_latest, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //recyclerview
        mRecyclerView = finder.find(R.id.rv_list);
        //SwipeRefreshLayout
        mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        //GridLayoutManager
        int columnCount = getGridColumnCount();
        mLayoutManager = new GridLayoutManager(getContext(), columnCount);
        mRecyclerView.setLayoutManager(mLayoutManager);
        //BaseQuickAdapter
        mAdapter = new ModelAdapter(null);
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::refreshNextPage);
        mRecyclerView.setAdapter(mAdapter);
        // Tapping a row opens that model's details; a null item or a detached fragment is ignored.
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            ModelInfo modelInfo = (ModelInfo) adapter.getItem(position);
            if (modelInfo != null) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    ModelManager.showModelInfo(activity, modelInfo);
                }
            }
        });

        // The banner lives inside the header view, so it is set up here even if reloadBanner later
        // finds no banners and leaves the header detached.
        mBanner = mHeaderView.findViewById(R.id.banner);
        mBanner.setAdapter(mBannerAdapter);
        mBanner.setDelegate(mBannerDelegate);

        //add header view if banner item is available.
        reloadBanner();
    }

    /**
     * Receivers are registered on the activity rather than the fragment. The first page is loaded
     * only after the total row count is known, because loadDataFromDb compares the number of rows
     * shown against mItemTotal.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        //register receiver
        modelUpdatedReceiver = new ModelUpdatedReceiver();
        // These action strings must match the ones DataRefresher broadcasts. Receivers registered
        // this way run on the main thread, so they may touch views directly.
        activity.registerReceiver(modelUpdatedReceiver, new IntentFilter("com.melribex.brickguide.network.DataRefresher.MODEL_UPDATED"));

        modelRefreshReceiver = new ModelRefreshReceiver();
        activity.registerReceiver(modelRefreshReceiver, new IntentFilter("com.melribex.brickguide.network.DataRefresher.ACTION_MODEL_REFRESHING"));

        bannerUpdatedReceiver = new BannerUpdatedReceiver();
        activity.registerReceiver(bannerUpdatedReceiver, new IntentFilter("com.melribex.brickguide.network.DataRefresher.ACTION_BANNER_UPDATED"));

        refreshItemTotal();
        refreshFirstPage();
    }

    /**
     * Fits one column per 150 dp of screen width, rounding down. For example, a screen 1080 pixels
     * wide at density 2.625 is about 411 dp, which gives 2 columns. Converting to dp keeps the
     * column count similar across densities.
     */
    private int getGridColumnCount() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = getResources().getDisplayMetrics().density;

        float width = outMetrics.widthPixels / density;

        return (int) (width / 150.0f);
    }

    /**
     * Unregisters all three receivers before the view goes away. The catch absorbs the exception
     * unregisterReceiver throws for a receiver that was never registered, as happens when
     * onActivityCreated returned early.
     */
    @Override
    public void onDestroyView() {
        //unregister receiver
        Activity activity = getActivity();
        if (activity != null) {
            try {
                activity.unregisterReceiver(modelUpdatedReceiver);
                activity.unregisterReceiver(modelRefreshReceiver);
                activity.unregisterReceiver(bannerUpdatedReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroyView();
    }

    /**
     * Reloads from offset 0 using the current mItemTotal, without recounting rows.
     */
    @Override
    public void reloadList() {
        refreshFirstPage();
    }

    /**
     * Handles the end of a model download. Broadcasts that arrive while has_more is true are
     * ignored, so the list reloads only on the final one, and only if at least one record changed.
     * The toast with the server total shows only when that total is positive, and missing extras
     * default to -1, which suppresses both actions.
     */
    public class ModelUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION_MODEL_UPDATED received. refresh ModelInfo list.");
            int total = intent.getIntExtra("total", -1);
            int updated = intent.getIntExtra("record_updated", -1);
            boolean hasMore = intent.getBooleanExtra("has_more", false);
            if (!hasMore) {
                String msg = getResources().getString(R.string.refresh_models_result);
                FragmentActivity activity = getActivity();
                if (activity != null && total > 0) {
                    ToastUtils.show(activity, String.format(msg, total));
                }
                if (updated > 0) {
                    refreshItemTotal();
                    refreshFirstPage();
                }
            }
        }
    }

    /**
     * Stops the pull-to-refresh spinner once DataRefresher reports that no model refresh is
     * running. A broadcast sent while a refresh is still active leaves the spinner going.
     */
    public class ModelRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION_MODEL_REFRESH received. refresh ModelInfo list.");
            if (!DataRefresher.isModelRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

    /**
     * Rebuilds the banner pages and attaches or detaches the header after new banners arrive.
     */
    public class BannerUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            //reload banner.
            reloadBanner();
        }
    }

    int mItemPageSize = DEFAULT_PAGE_SIZE;

    /**
     * Row count of the Models table as of the last refreshItemTotal; loadDataFromDb ends paging
     * once the adapter holds this many rows.
     */
    int mItemTotal = 0;
    /**
     * Offset of the page being loaded: 0 for the first page, otherwise the number of rows already
     * in the adapter.
     */
    int mItemStart = 0;

    /**
     * List order is fixed to newest timestamp first, matching the clause used in loadDataFromDb;
     * orderBy leaves it unchanged.
     */
    @Override
    public String getOrderBy() {
        return "timestamp";
    }

    @Override
    public boolean getOrderAscend() {
        return false;
    }

    @Override
    public void orderBy(String fieldName, boolean ascend) {
    }

    /**
     * Counts rows in the Models table through a helper from OpenHelperManager, which the finally
     * block releases even if counting throws. A result of -1 is not stored, so mItemTotal keeps
     * its previous value.
     */
    private void refreshItemTotal() {
        Context activity = getActivity();
        LegoDBHelper dbHelper = OpenHelperManager.getHelper(activity, LegoDBHelper.class);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        int cnt;
        try {
            cnt = DBUtils.getRecordCount(db, "Models");
        } finally {
            OpenHelperManager.releaseHelper();
        }
        if (cnt != -1) {
            mItemTotal = cnt;
        }
        Log.i(TAG, String.format("refreshItemTotal: %d", mItemTotal));
    }

    /**
     * Restarting at offset 0 makes loadDataFromDb clear the adapter before adding rows.
     */
    private void refreshFirstPage() {
        Log.i(TAG, "refreshFirstPage()");
        mItemStart = 0;
        loadDataFromDb();
    }

    /**
     * Uses the adapter's data size as the offset, so with 40-row pages the second load starts at
     * 40 and the third at 80.
     */
    private void refreshNextPage() {
        Log.i(TAG, "refreshNextPage()");
        mItemStart = mAdapter.getData().size();
        loadDataFromDb();
    }

    /**
     * Binds one banner page. The image URL passes through UrlHelper.webpUrl, failed loads fall
     * back to the default image, and the signature joins the URL with the banner timestamp, so a
     * changed timestamp gives a new signature for the same URL. A banner with an empty URL is only
     * logged, and its ImageView is left untouched.
     */
    BGABanner.Adapter<ImageView, Banner> mBannerAdapter = (banner, itemView, model, position) -> {
        String url = model.image_url;
        if (!TextUtils.isEmpty(url)) {
            String imageUrl = UrlHelper.webpUrl(url);
            BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
            options.imageResOnFail = R.drawable.default_image;
            options.signature = imageUrl + model.timestamp;

            BGImageLoader.displayImage(imageUrl, itemView, options);
        } else {
            Log.i(TAG, String.format("url is empty: %s", url));
        }
    };
    /**
     * Banner tap: only item_type 1 is acted on. Its item_id is looked up as a model, which is
     * opened when found; other types do nothing.
     */
    BGABanner.Delegate<ImageView, Banner> mBannerDelegate = (banner, itemView, model, position) -> {
        if (model != null) {
            int itemType = model.item_type;
            if (itemType == 1) {
                ModelInfo modelInfo = ModelDB.queryInfo(getContext(), model.item_id);
                if (modelInfo != null) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        ModelManager.showModelInfo(activity, modelInfo);
                    }
                }
            }
        }
    };

    /**
     * Shows banners of type 1, using their subjects as captions in the same order. The header is
     * attached only when it has no parent, which stops repeated broadcasts from adding it twice.
     * If the list was already at the top, it scrolls to position 0 so the new header becomes
     * visible. With no banners, the header is removed from the adapter.
     */
    private void reloadBanner() {
        List<Banner> bannerList = BannerDB.queryByType(getContext(), 1);
        if (bannerList.size() > 0) {
            List<String> tipsList = new ArrayList<>();
            for (Banner banner : bannerList) {
                tipsList.add(banner.subject);
            }
            mBanner.setData(bannerList, tipsList);

            if (mHeaderView.getParent() == null) {
                mAdapter.addHeaderView(mHeaderView);
                int firstItem = mLayoutManager.findFirstVisibleItemPosition();
                if (firstItem == 0) {
                    //move to first item if need.
                    mRecyclerView.scrollToPosition(0);
                }
            }
        } else {
            //remove header view
            mAdapter.removeHeaderView(mHeaderView);
        }
    }

    /**
     * Reads one page of mItemPageSize rows starting at mItemStart, newest timestamp first, and
     * clears the adapter first when loading page 0. Paging ends once the adapter holds at least
     * mItemTotal rows. With 95 models, loads at offsets 0, 40 and 80 leave 40, 80 and 95 rows, and
     * the third load marks load-more as finished.
     */
    private void loadDataFromDb() {
        List<ModelInfo> data = ModelDB.queryAll(getContext(),
                null, null, "timestamp COLLATE LOCALIZED desc",
                mItemStart, mItemPageSize);

        if (mItemStart == 0) {
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
        }
        mAdapter.addData(data);

        if (mAdapter.getData().size() >= mItemTotal) {
            mAdapter.getLoadMoreModule().loadMoreEnd();
            Log.i(TAG, "onLoadFinished: loadMoreEnd");
        } else {
            mAdapter.getLoadMoreModule().loadMoreComplete();
            Log.i(TAG, "onLoadFinished: loadMoreComplete");
        }
    }
}
