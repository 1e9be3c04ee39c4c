/*
 * Shows the parts of one model or one set in a grid, choosing the source from the type and id in
 * the arguments. refreshBricks reads the local database first and goes to the network only when no
 * parts are stored. Both paths end in showItems, which filters the parts, fills the adapter and
 * updates the tab caption. The tvEmpty, layoutLoadFailed, pbLoading and mRecyclerView views switch
 * between four states: list, empty text, progress and load failed, while isRefreshing stops a
 * second fetch from starting during the first. Tapping a part opens the part info dialog, and
 * tapping the failure layout retries.
 */
package com.melribex.brickguide.ui.part;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdModelQueryPart;
import com.melribex.brickguide.network.command.CmdProductQueryPart;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.util.UiUtils;

import java.util.List;

public class PartListFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
    private static final String TAG = "PartListFragment";

    public static final String FIELD_TYPE = "TYPE";
    public static final String FIELD_ID = "DATA_ID";
    /**
     * Values for FIELD_TYPE. DATA_UNKNOWN is the default when no arguments are given, and it makes
     * refreshBricks load nothing.
     */
    public static final int DATA_UNKNOWN = 0;
    public static final int DATA_MODEL = 1;
    public static final int DATA_SET = 2;

    private int dataType = DATA_UNKNOWN;
    /**
     * The model or set identifier used as the key for ModelDB and ProductDB lookups.
     */
    private String dataId = "";

    private TextView tvEmpty;
    private RelativeLayout layoutLoadFailed;
    private ProgressBar pbLoading;

    RecyclerView mRecyclerView;       //主视图

    PartAdapter mAdapter;                       //适配器

    private TabCaptionUpdater captionUpdater = null;

    /**
     * Set by showRefreshing and cleared in the network callbacks on the UI thread. While it is
     * true, both network refresh methods return at once.
     */
    private boolean isRefreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // getInt gives DATA_UNKNOWN (0) when the type is absent; getString gives null when the
            // id is missing.
            dataType = bundle.getInt(FIELD_TYPE);
            dataId = bundle.getString(FIELD_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_part_list, container, false);
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: mAdapter.setNewData(null);" );
        if (mAdapter != null) {
            // Empties the adapter's backing list in place rather than replacing it.
            mAdapter.getData().clear();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        tvEmpty = finder.find(R.id.tv_empty);
        layoutLoadFailed = finder.find(R.id.layout_load_failed);
        pbLoading = finder.find(R.id.pb_loading);

        // One column per 80 dp of screen width, truncated: a 360 dp wide screen gives 360 / 80 =
        // 4.5, so 4 columns.
        int colCount = (int) (UiUtils.getDpWidth(getActivity()) / 80);

        //find views
        mRecyclerView = finder.find(R.id.rv_list);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), colCount));

        mAdapter = new PartAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            BrickQuantity info = (BrickQuantity) adapter.getItem(position);
            // The info dialog builds nothing for a part missing from BrickDB, so such a tap opens
            // nothing.
            Brick brick = BrickDB.queryBrick(getActivity(), info.getPartId());
            if (brick == null) {
                return;
            }

            PartInfoDialogFragment fragment = new PartInfoDialogFragment();
            Bundle args = new Bundle();
            args.putInt(PartInfoDialogFragment.FIELD_PART_ID, info.getPartId());
            fragment.setArguments(args);
            if (getFragmentManager() != null) {
                fragment.show(getFragmentManager(), "");
            }
        });

        // The first load starts only when a network connection is reported, even though stored
        // parts would not need one. Otherwise loading waits for a tap on the failure layout, which
        // calls refreshBricks.
        if (NetUtils.isNetworkConnected(activity)) {
            refreshBricks();
        }

        layoutLoadFailed.setOnClickListener(v -> refreshBricks());
    }

    /**
     * A null result from a database query throws here and, like any other exception, is caught and
     * shows the failure state. DATA_UNKNOWN matches no case and leaves the views unchanged.
     */
    private void refreshBricks() {
        List<BrickQuantity> parts = null;
        try {
            switch (dataType) {
                case DATA_MODEL: {
                    parts = ModelDB.queryParts(getActivity(), dataId);
                    // An empty stored list is treated as not yet downloaded, so the network fetch
                    // runs.
                    if (parts.isEmpty()) {
                        refreshModelBricks();
                    } else {
                        showItems(parts);
                    }
                    break;
                }

                case DATA_SET: {
                    parts = ProductDB.queryParts(getActivity(), dataId);
                    if (parts.isEmpty()) {
                        refreshProductBricks();
                    } else {
                        showItems(parts);
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "refreshBricks: failed to load parts", e);
            showLoadingFailed();
        }
    }

    /**
     * Returns without changing any view when a fetch is already running or the set is not in
     * ProductDB. The request uses the set number taken from ProductInfo.
     */
    private void refreshProductBricks() {
        Log.i(TAG, "refreshProductBricks()");
        if (isRefreshing) {
            return;
        }

        final ProductInfo set = ProductDB.queryInfo(getActivity(), dataId);
        if (set == null) {
            return;
        }

        showRefreshing();

        CmdProductQueryPart.post(NetCmdHelper.getBasicParams(getContext()),
                set.getNumber(),
                parts -> {
                    Activity activity = getActivity();
                    // Results that arrive after the fragment is detached or while the activity is
                    // closing are dropped.
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        isRefreshing = false;
                        layoutLoadFailed.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        Log.i(TAG, String.format("query parts : %d", parts.size()));
                        // The fetched set parts are passed straight to showItems; no database
                        // write happens on this path.
                        showItems(parts);
                    });
                }, (errorCode, message) -> {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        isRefreshing = false;
                        showLoadingFailed();
                        ToastUtils.show(activity,
                                NetworkManager.getErrorMessage(activity, errorCode));
                    });
                });
    }

    /**
     * Removes entries whose part id is 0 or less from the given list, in place. It walks backwards
     * so that a removal does not shift indices not yet visited; for example, ids [5, 0, 7] become
     * [5, 7].
     */
    private void showItems(List<BrickQuantity> items) {
        Log.i(TAG, String.format("Part Item count: %d", mAdapter.getData().size()));

        if (items != null) {
            for (int i = items.size() - 1; i >= 0; --i) {
                BrickQuantity item = items.get(i);
                if (item.getPartId() <= 0) {
                    items.remove(i);
                }
            }
        }

        // The old list is cleared and notified before the new items are appended, so the grid
        // never mixes old and new parts.
        mAdapter.getData().clear();
        mAdapter.notifyDataSetChanged();
        if (items != null) {
            mAdapter.addData(items);
        }
        layoutLoadFailed.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        if (tvEmpty != null) {
            // With no parts, the empty text replaces the grid.
            tvEmpty.setVisibility((mAdapter.getData().size() <= 0) ? View.VISIBLE : View.GONE);
        }
        mRecyclerView.setVisibility((mAdapter.getData().size() == 0) ? View.GONE : View.VISIBLE);

        if (captionUpdater != null && getActivity() != null) {
            // The caption counts pieces, not distinct parts: quantities 3 and 2 put a count of 5
            // after the tab_parts label.
            int count = 0;
            for (int i = 0; i< mAdapter.getData().size(); ++i) {
                BrickQuantity brickQuantity = mAdapter.getItem(i);
                count += brickQuantity.getQuantity();
            }

            String caption = String.format("%s (%d)", getString(R.string.tab_parts), count);
            Log.i(TAG, "Update caption : " + caption);
            captionUpdater.updateCaption(this, caption);
        }
    }

    private void refreshModelBricks() {
        Log.i(TAG, "refreshModelBricks()");
        if (isRefreshing) {
            return;
        }

        final ModelInfo model = ModelDB.queryInfo(getActivity(), dataId);
        if (model == null) {
            return;
        }

        // The numeric model id from ModelInfo keys both the network request and the database
        // insert.
        final int modelId = model.getModelId();
        showRefreshing();
        CmdModelQueryPart.post(NetCmdHelper.getBasicParams(getActivity()),
                modelId,
                parts -> {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        isRefreshing = false;
                        layoutLoadFailed.setVisibility(View.GONE);
                        pbLoading.setVisibility(View.GONE);
                        Log.i(TAG, String.format("query parts : %d", parts.size()));
                        // Storing the fetched parts lets the next refresh load them from ModelDB
                        // without the network. The insert runs before showItems, so the stored
                        // list still contains any entries that showItems later drops for an
                        // invalid id.
                        ModelDB.insertParts(activity, modelId, parts, true);
                        showItems(parts);
                    });
                }, (errorCode, message) -> {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    activity.runOnUiThread(() -> {
                        isRefreshing = false;
                        showLoadingFailed();
                        ToastUtils.show(activity,
                                NetworkManager.getErrorMessage(activity, errorCode));
                    });
                });
    }

    /**
     * The null checks let this run even when the views have not been found.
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

    /**
     * Marks a fetch as running and shows only the progress bar. Unlike showLoadingFailed, it
     * expects all four views to be found already.
     */
    public void showRefreshing() {
        isRefreshing = true;
        layoutLoadFailed.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        captionUpdater = updater;
    }
}
