/*
 * Lists the minifigs of one set in a grid tab and reports their total count to the tab caption.
 * The set number comes from the arguments in onCreate. onViewCreated builds the grid and starts
 * refreshNetwork when online. That method posts a query whose callbacks return to the UI thread to
 * call showItems or showLoadingFailed. The isRefreshing flag stops a second request while one is
 * in flight, and tapping the failure layout retries. Tapping a grid cell opens
 * MinifigInfoDialogFragment for that minifig.
 */
package com.melribex.brickguide.ui.brickset;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.melribex.brickguide.R;
import com.melribex.brickguide.entity.Minifig;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.UrlHelper;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.UrlGenerator;
import com.melribex.brickguide.network.command.CmdProductQueryMinifig;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.UiUtils;

import java.util.List;

public class MinifigListFragment extends DialogFragment implements TabsAdapter.TabCaptionUpdateSupporter {
    public static final String FIELD_SET_NUMBER = "FIELD_SET_NUMBER";

    private static final String TAG = "MinifigListFragment";

    /**
     * Set number sent with the query; it stays "" when no arguments were given.
     */
    private String dataId = "";

    private RelativeLayout layoutLoadFailed;
    private ProgressBar pbLoading;

    RecyclerView mRecyclerView;

    private TextView tvEmpty;

    MinifigAdapter mAdapter;

    private TabCaptionUpdater captionUpdater = null;

    /**
     * Set by showRefreshing and cleared in both callbacks, so a retry tap during a request is
     * ignored.
     */
    private boolean isRefreshing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            dataId = bundle.getString(FIELD_SET_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_minifig_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentActivity activity = getActivity();
        if (activity == null) return;

        tvEmpty = (TextView) finder.find(R.id.tv_empty);
        layoutLoadFailed = (RelativeLayout) finder.find(R.id.layout_load_failed);
        pbLoading = (ProgressBar) finder.find(R.id.pb_loading);

        // Column count is the screen width in dp divided by 80, truncated; a 360 dp wide screen
        // gives 360 / 80 = 4.5, so 4 columns.
        final int IMAGE_SIZE = 80; // dp
        int defaultWidth = (int) (UiUtils.getDpWidth(getActivity()) / IMAGE_SIZE);
        mRecyclerView = (RecyclerView) finder.find(R.id.rv_list);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), defaultWidth);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        // Starts with no data; rows arrive through replaceData in showItems.
        mAdapter = new MinifigAdapter(null);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            Minifig minifig = mAdapter.getItem(position);
            MinifigInfoDialogFragment dlgFrg = new MinifigInfoDialogFragment();
            Bundle bundle = new Bundle();
            // The minifig is passed by serialization, so the dialog gets its own copy in its
            // arguments.
            bundle.putSerializable(MinifigInfoDialogFragment.FIELD_MINIFIG, minifig);
            dlgFrg.setArguments(bundle);
            if (getFragmentManager() != null) {
                dlgFrg.show(getFragmentManager(), "");
            }
        });

        // With no connection nothing is requested, so the layout's initial visibility stays until
        // the user taps the failure layout.
        if (NetUtils.isNetworkConnected(activity)) {
            refreshNetwork();
        }

        layoutLoadFailed.setOnClickListener(view2 -> refreshNetwork());
    }

    private void refreshNetwork() {
        Log.i(TAG, String.format("refreshNetwork: set_number: %s", dataId));

        // The log line above runs even when this guard drops a repeat call.
        if (isRefreshing) return;

        showRefreshing();

        CmdProductQueryMinifig.post(NetCmdHelper.getBasicParams(getContext()),
                dataId,
                partList -> {
                    // The callbacks may run off the main thread and after the activity has gone,
                    // so each one checks the activity first and then posts its view changes to the
                    // UI thread.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            // The flag is cleared on the UI thread, so it is never reset while a
                            // view update from the same response is still pending.
                            isRefreshing = false;
                            layoutLoadFailed.setVisibility(View.GONE);
                            pbLoading.setVisibility(View.GONE);
                            showItems(partList);
                        });
                    }
                }, (code, e) -> {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> {
                            isRefreshing = false;
                            showLoadingFailed();
                        });
                    }
                });
    }

    private void showItems(List<Minifig> list) {
        Log.i(TAG, String.format("Minifig Item count: %d", mAdapter.getData().size()));

        mAdapter.replaceData(list);

        layoutLoadFailed.setVisibility(View.GONE);
        pbLoading.setVisibility(View.GONE);

        if (tvEmpty != null) {
            // An empty result hides the grid and shows the empty text; a non-empty one does the
            // reverse.
            tvEmpty.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
        }

        mRecyclerView.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);

        // The caption counts pieces, not rows: items with quantities 2 and 1 give the tab_minifig
        // text followed by " (3)".
        if (captionUpdater != null && getActivity() != null) {
            int minifigCount = 0;
            for (int i = 0; i < mAdapter.getData().size(); i++) {
                Minifig minifig = mAdapter.getItem(i);
                minifigCount += minifig.quantity;
            }
            String caption = String.format("%s (%d)", getString(R.string.tab_minifig),
                    minifigCount);
            Log.i(TAG, "Update caption : " + caption);
            captionUpdater.updateCaption(this, caption);
        }
    }

    /**
     * Null-checked because it is public and may be called before onViewCreated has bound the
     * views.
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
     * Sets the flag before any request is posted; unlike showLoadingFailed it assumes the views
     * are already bound.
     */
    public void showRefreshing() {
        isRefreshing = true;
        layoutLoadFailed.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.GONE);
        pbLoading.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater cp) {
        captionUpdater = cp;
    }

    /**
     * Each cell shows the quantity as "x N" and a thumbnail of the minifig.
     */
    public static class MinifigAdapter extends BaseQuickAdapter<Minifig, BaseViewHolder> {
        public MinifigAdapter(List<Minifig> list) {
            super(R.layout.item_minifig, list);
        }

        @Override
        protected void convert(BaseViewHolder helper, Minifig item) {
            helper.setText(R.id.tv_quantity, "x " + Integer.toString(item.quantity));

            ImageView iv = helper.getView(R.id.iv_image);
            String thumbUrl = UrlGenerator.getMinifigThumbUrl(item);

            Log.i(TAG, String.format("minifig thumb url: %s", thumbUrl));
            // The thumbnail load is only started while the adapter is attached to a RecyclerView;
            // otherwise the cell keeps just its quantity text.
            if (this.getRecyclerView() != null) {
                // The thumbnail URL is passed through UrlHelper.secureUrl before loading, with
                // separate loading and error drawables.
                thumbUrl = UrlHelper.secureUrl(thumbUrl);
                BGImageLoader.DisplayOptions options = new BGImageLoader.DisplayOptions();
                options.imageResOnFail = R.drawable.brick_default_error;
                options.imageResOnLoading = R.drawable.brick_default_loading;
                BGImageLoader.displayImage(thumbUrl, iv, options);
            }
        }
    }
}
