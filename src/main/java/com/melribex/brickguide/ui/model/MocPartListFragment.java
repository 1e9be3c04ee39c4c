/*
 * Shows a model's parts as a grid of part tiles and puts the total piece count in its tab title.
 * The grid is built in onViewCreated, and data arrives only through setModelData, which turns each
 * PartQuantity into a BrickQuantity and passes the list to showItems. showItems drops entries
 * whose part id is not positive, fills the adapter and switches between the empty text and the
 * grid. When a TabCaptionUpdater has been set, it also sums the quantities into the title. Tapping
 * a tile opens a part info dialog only when the part is in the local brick database.
 */
package com.melribex.brickguide.ui.model;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.entity.BrickQuantity;
import com.melribex.brickguide.entity.PartQuantity;
import com.melribex.brickguide.network.command.CmdMocQueryModelInfo;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.ui.part.PartAdapter;
import com.melribex.brickguide.ui.part.PartInfoDialogFragment;
import com.melribex.brickguide.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the part list of a MOC model.
 */
public class MocPartListFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter, MocDataListener {
    private static final String TAG = "PartListFragment";

    public static final int DATA_UNKNOWN = 0;
    public static final int DATA_MODEL = 1;
    public static final int DATA_SET = 2;
    public static final String FIELD_ID = "DATA_ID";
    public static final String FIELD_TYPE = "TYPE";

    PartAdapter mAdapter;
    RecyclerView mRecyclerView;
    private RelativeLayout layoutLoadFailed;
    private ProgressBar pbLoading;
    private TextView tvEmpty;
    /**
     * Stays DATA_UNKNOWN when the fragment has no arguments.
     */
    private int dataType = DATA_UNKNOWN;
    private String dataId = "";
    private TabCaptionUpdater captionUpdater = null;
    private boolean isRefreshing = false;

    public MocPartListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            dataType = bundle.getInt(FIELD_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_part_list, container, false);
        return root;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy: mAdapter.setNewData(null);");
        if (mAdapter != null) {
            // Empties the adapter's list when the fragment is destroyed.
            mAdapter.getData().clear();
        }
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an activity the screen width can't be read, so the views are not set up.
        if (getActivity() == null) {
            return;
        }
        tvEmpty = finder.find(R.id.tv_empty);
        layoutLoadFailed = finder.find(R.id.layout_load_failed);
        pbLoading = finder.find(R.id.pb_loading);
        // The cast applies before the division, so a width of 360 dp gives 360 / 80 = 4 columns,
        // and 400 dp gives 5.
        int mColumnCount = (int) UiUtils.getDpWidth(getActivity()) / 80;


        mRecyclerView = finder.find(R.id.rv_list);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        // The adapter starts with no data; showItems fills it later with setList.
        mAdapter = new PartAdapter(null);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            BrickQuantity brick = (BrickQuantity) adapter.getItem(position);
            // Parts missing from the local BrickDB open no dialog, and the tap does nothing.
            if (BrickDB.queryBrick(getActivity(), brick.getPartId()) != null) {
                PartInfoDialogFragment fragment = new PartInfoDialogFragment();
                Bundle args = new Bundle();
                args.putInt("part_id", brick.getPartId());
                fragment.setArguments(args);
                fragment.show(getActivity().getSupportFragmentManager(), "");
            }
        });
    }

    private void showItems(List<BrickQuantity> parts) {
        Log.i(TAG, String.format("Part Item count: %d", mAdapter.getData().size()));

        // The loop runs backwards so that removing index i doesn't shift entries not yet visited.
        // For example, with ids [5, 0, 0], the removals at indexes 2 and then 1 leave [5].
        for (int i = parts.size() - 1; i >= 0; i--) {
            BrickQuantity brick = parts.get(i);
            // Entries with a part id of 0 or less are dropped before display.
            if (brick.getPartId() <= 0) {
                parts.remove(i);
            }
        }
        mAdapter.setList(parts);

        layoutLoadFailed.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);
        // Only one of tvEmpty and the grid is visible: the empty text when the list is empty, the
        // grid otherwise.
        if (tvEmpty != null) {
            tvEmpty.setVisibility(mAdapter.getData().size() > 0 ? View.GONE : View.VISIBLE);
        }
        mRecyclerView.setVisibility((mAdapter.getData().size() == 0) ? View.GONE : View.VISIBLE);


        // The title is updated only when the tab adapter has supplied an updater and the fragment
        // is attached, because getString needs a context.
        if (captionUpdater != null && getActivity() != null) {
            int totalCount = 0;
            // Sums the quantities, not the entries. For example, two parts with quantities 3 and 5
            // give the parts label followed by "(8)".
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                BrickQuantity part = mAdapter.getItem(i);
                totalCount += part.getQuantity();
            }
            String caption = String.format("%s (%d)", getString(R.string.tab_parts), totalCount);
            Log.i(TAG, "Update caption : " + caption);
            captionUpdater.updateCaption(this, caption);
        }
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater tabCaptionUpdater) {
        captionUpdater = tabCaptionUpdater;
    }

    @Override
    public void setModelData(CmdMocQueryModelInfo.Data data) {
        List<BrickQuantity> parts = new ArrayList<>();
        // Each part becomes a BrickQuantity in the same order. showItems then filters this list in
        // place.
        for (PartQuantity p : data.parts) {
            BrickQuantity brick = new BrickQuantity(p.partId, p.quantity);
            parts.add(brick);
        }
        showItems(parts);
    }
}
