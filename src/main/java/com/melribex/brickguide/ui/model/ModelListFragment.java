/*
 * Shows models from the local database in a paged grid, where each page is fetched by a
 * ModelLoader that is restarted with a start offset and a page size. A separate count query sets
 * mItemTotal, and onLoadFinished compares the adapter's size against it to decide whether more
 * pages can be requested. Setup runs in order: onCreate reads the query mode and data,
 * onActivityCreated loads the saved sort order, builds the grid, counts the total and loads the
 * first page. Only query mode 0 registers receivers that react to DataRefresher's network refresh
 * broadcasts. The sort choice is stored in default shared preferences.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.baidu.mobstat.StatService;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.chad.library.adapter.base.listener.OnLoadMoreListener;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.SortItem;
import com.melribex.brickguide.util.DBUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.SortByDialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Uses one loader with id 0 that is restarted for every page. mItemStart records which offset the
 * pending load was asked for, so onLoadFinished knows whether to replace the list or append to it.
 */
public class ModelListFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<ModelInfo>>, SwipeRefreshLayout.OnRefreshListener,
        OnLoadMoreListener, TabsAdapter.TabCaptionUpdateSupporter {

    private static final String TAG = "ModelListFragment";
    /**
     * Used when the loader arguments lack ITEM_PAGE_SIZE, and as the starting value of
     * mItemPageSize.
     */
    public static final int DEFAULT_PAGE_SIZE = 40;
    /**
     * Bundle key for the row offset that refreshFirstPage and refreshNextPage pass to
     * restartLoader and onCreateLoader reads back.
     */
    public static final String ITEM_START = "item_start";
    public static final String ITEM_PAGE_SIZE = "item_page_size";
    /**
     * Argument keys read in onCreate; FIELD_DATA is read with getString, so it yields null when
     * absent.
     */
    public static final String FIELD_MODE = "mode";
    public static final String FIELD_DATA = "query_data";

    /**
     * Replaced in onActivityCreated by the screen width in dp divided by 150.
     */
    private int mColumnCount = 2;
    /**
     * Selects how refreshItemTotal counts (0, 1 or 2) and is passed to ModelLoader; only mode 0
     * registers receivers and shows the sort label.
     */
    int mQueryMode = 0;
    String mQueryData = "";
    /**
     * Set by doSearch; in mode 2 an empty value makes the total 0.
     */
    private String findText = "";
    int mItemPageSize = DEFAULT_PAGE_SIZE;
    /**
     * When the adapter holds exactly this many items, load-more is ended.
     */
    int mItemTotal = 0;
    /**
     * Offset of the most recent page request; 0 means the adapter is cleared when results arrive.
     */
    int mItemStart = 0;
    /**
     * Defaults to ReleaseDate descending until loadPreferences overwrites these from the saved
     * preferences.
     */
    String orderByField = "ReleaseDate";
    boolean orderAsc = false;
    /**
     * Backing list handed to ModelAdapter; later changes go through the adapter's data.
     */
    private List<ModelInfo> mItems = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ModelAdapter mAdapter;

    private TabCaptionUpdater mTabCaptionUpdater;

    /**
     * Created and registered only in query mode 0, and unregistered in onDestroyView under the
     * same condition.
     */
    private BroadcastReceiver modelUpdatedReceiver;
    private BroadcastReceiver modelRefreshReceiver;

    /**
     * Built once in onCreate; its order defines the index passed to the sort dialog.
     */
    ArrayList<SortItem> orderChoices;

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        mTabCaptionUpdater = updater;
    }

    @Override
    public Loader<List<ModelInfo>> onCreateLoader(int id, Bundle args) {
        android.util.Log.i(TAG, "onCreateLoader");
        FragmentActivity activity = getActivity();
        int start = args.getInt(ITEM_START, 0);
        int count = args.getInt(ITEM_PAGE_SIZE, DEFAULT_PAGE_SIZE);

        ModelLoader loader = null;
        if (activity != null) {
            String orderBy = createOrderByString();
            loader = new ModelLoader(activity, mQueryMode, mQueryData, findText, orderBy, start, count);
        }
        return loader;
    }

    /**
     * get order by string based on current user choice
     *
     * @return order by string
     */
    private String createOrderByString() {
        // Example: field "Name" with orderAsc false gives ExtendFieldName("Name") + " COLLATE
        // LOCALIZED DESC". An empty field falls back to ReleaseDate descending and also sets
        // orderAsc to false, while orderByField itself stays empty.
        String orderBy = new String(orderByField);
        if (TextUtils.isEmpty(orderBy)) {
            orderBy = "ReleaseDate";
            orderAsc = false;
        }
        // Name is mapped through LString.ExtendFieldName, the same column the search count filters
        // on; other fields are used as stored.
        if (orderBy.equals("Name")) {
            orderBy = LString.ExtendFieldName("Name");
        }
        // The ascending case adds no keyword and relies on SQL's default ascending order.
        orderBy = orderAsc ? orderBy + " COLLATE LOCALIZED " : orderBy + " COLLATE LOCALIZED DESC";
        return orderBy;
    }

    @Override
    public void onLoadFinished(Loader<List<ModelInfo>> loader, List<ModelInfo> items) {
        if (items != null) {
            android.util.Log.i(TAG, String.format("query result: %d", items.size()));
            // A load from offset 0 replaces the list, so old rows from a previous sort or search
            // are removed before the new page is added.
            if (mItemStart == 0) {
                mAdapter.getData().clear();
                mAdapter.notifyDataSetChanged();
            }
            mAdapter.addData(items);
        }
        // The end check runs even when items is null. Example with 90 matching rows and page size
        // 40: sizes go 40, 80, 90, and only at 90 is loadMoreEnd called, which stops further
        // onLoadMore calls.
        if (mAdapter.getData().size() == mItemTotal) {
            mAdapter.getLoadMoreModule().loadMoreEnd();
            android.util.Log.i(TAG, "onLoadFinished: load completed");
        } else {
            mAdapter.getLoadMoreModule().loadMoreComplete();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ModelInfo>> loader) {

    }

    /**
     * Fired by the swipe gesture; the spinner is cleared either in refreshNetwork when offline or
     * by ModelRefreshReceiver once DataRefresher reports it has stopped.
     */
    @Override
    public void onRefresh() {
        // Refresh items
        refreshNetwork();
    }

    /**
     * Called by the adapter's load-more module when the user scrolls near the end of the list.
     */
    @Override
    public void onLoadMore() {
        refreshNextPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments set the query mode and data before any loader is created in onActivityCreated.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            Bundle args = getArguments();
            mQueryMode = args.getInt(FIELD_MODE);
            mQueryData = args.getString(FIELD_DATA);
        }
        orderChoices = createSortFields();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_model_list, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        // don't forget unregister receivers
        if (getActivity() != null && mQueryMode == 0) {
            try {
                getActivity().unregisterReceiver(modelUpdatedReceiver);
                getActivity().unregisterReceiver(modelRefreshReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.onDestroyView();
    }

    /**
     * Resetting mItemStart to 0 makes onLoadFinished clear the adapter; restartLoader drops any
     * load still running for the old arguments, and its exceptions are ignored.
     */
    private void refreshFirstPage() {
        android.util.Log.i(TAG, "refreshFirstPage()");

        // reload models from the first page
        mItemStart = 0;
        Bundle args = new Bundle();
        args.putInt(ModelListFragment.ITEM_START, mItemStart);
        args.putInt(ModelListFragment.ITEM_PAGE_SIZE, mItemPageSize);
        try {
            getLoaderManager().restartLoader(0, args, this);
        } catch (Exception e) {

        }
    }

    /**
     * The offset is the number of items already shown, for example 40 loaded items request rows 40
     * to 79 with the default page size.
     */
    private void refreshNextPage() {
        // load models on next page
        List<ModelInfo> currentItems = mAdapter.getData();
        android.util.Log.i(TAG, "refreshNextPage(), current: " + currentItems.size());
        mItemStart = currentItems.size();
        Bundle args = new Bundle();
        args.putInt(ModelListFragment.ITEM_START, mItemStart);
        args.putInt(ModelListFragment.ITEM_PAGE_SIZE, mItemPageSize);
        try {
            getLoaderManager().restartLoader(0, args, this);
        } catch (Exception e) {

        }
    }

    /**
     * refresh item total
     */
    private void refreshItemTotal() {
        int total = 0;
        SQLiteDatabase db = OpenHelperManager.getHelper(getActivity(), LegoDBHelper.class).getReadableDatabase();
        switch (mQueryMode) {
            case 0:
                total = DBUtils.getRecordCount(db, "Models");
                break;
            case 1:
                String prodNum = mQueryData;
                if (!TextUtils.isEmpty(prodNum) && getActivity() != null) {
                    // Mode 1 counts by loading every product model row for mQueryData and taking
                    // the list size.
                    total = ProductModelDB.queryAll(getActivity(), prodNum).size();
                }
                break;
            case 2:
                if (TextUtils.isEmpty(findText)) {
                    // when text is empty, leave list blank
                    total = 0;
                } else {
                    // double quotes are escaped for the quoted SQL literal
                    String likeStr = "%" + findText.replace("\"", "\"\"") + "%";
                    total = DBUtils.getRecordCount(db,
                            "Models",
                            String.format("%s LIKE \"%s\"", LString.ExtendFieldName("Name"), likeStr));
                }
                break;
        }
        OpenHelperManager.releaseHelper();
        if (total != -1) {
            mItemTotal = total;
            if (mTabCaptionUpdater != null) {
                String tabTitle = getString(R.string.tab_models);
                if (mItemTotal > 0) {
                    tabTitle += String.format("(%d)", mItemTotal);
                }
                mTabCaptionUpdater.updateCaption(this, tabTitle);
            }
        }
        android.util.Log.i(TAG, String.format("refreshItemTotal: %d", mItemTotal));
    }

    /**
     * refresh models from network
     */
    private void refreshNetwork() {
        if (!NetUtils.isNetworkConnected(getActivity())) {
            if (getActivity() != null) {
                ToastUtils.showToast(getActivity(), R.string.error_no_network);
            }
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            DataRefresher.getInstance().refreshModels(getActivity());
        }
    }

    /**
     * Recounts before loading the first page, so the end check in onLoadFinished compares against
     * the count for the new keyword.
     */
    public void doSearch(String keyword) {
        this.findText = keyword;
        refreshItemTotal();
        refreshFirstPage();
    }

    /**
     * Load preferences
     */
    private void loadPreferences() {
        // Reads the same two keys that savePreferences writes; without an activity the current
        // fields are kept.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            orderByField = prefs.getString("model_sort_field", "ReleaseDate");
            orderAsc = prefs.getBoolean("model_sort_ascending", false);
        }
    }

    /**
     * Save preferences
     */
    private void savePreferences() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            //Obtain a reference to the SharedPreferences file for this app
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            //And get ready to modify it
            SharedPreferences.Editor editor = prefs.edit();

            // apply() writes in the background, so the new values are visible to loadPreferences
            // at once through the same preferences object.
            editor.putString("model_sort_field", orderByField);
            editor.putBoolean("model_sort_ascending", orderAsc);

            //Make sure you call commit() or apply() to save the changes!
            editor.apply();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Preferences are loaded before the first page so onCreateLoader builds its ORDER BY from
        // the saved choice.
        loadPreferences();
        Activity activity = getActivity();
        if (activity != null) {
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = outMetrics.widthPixels / density;
            // Example: 1080 pixels at density 3 is 360 dp, which gives 2 columns; the cast
            // truncates rather than rounds.
            int columns = (int) (dpWidth / 150);

            mColumnCount = columns;
            // Views are looked up here because onCreateView only inflates the layout.
            mRecyclerView = finder.find(R.id.rv_list);
            mSwipeRefreshLayout = finder.find(R.id.swipeLayout);
            mSwipeRefreshLayout.setOnRefreshListener(this);

            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
            mAdapter = new ModelAdapter(mItems);
            mAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn);
            mAdapter.getLoadMoreModule().setOnLoadMoreListener(this);
            mRecyclerView.setAdapter(mAdapter);
            // Logs a statistics event with the model's file size and name, then opens
            // ModelInfoActivity with the model's filename as the "model_filename" extra.
            mAdapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
                    ModelInfo model = (ModelInfo) adapter.getItem(position);
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        StatService.onEvent(activity, "view_model", String.format("%s, %s", model.getFileSize(), model.getName()), 1);
                        Intent intent = new Intent();
                        intent.setClass(activity, ModelInfoActivity.class);
                        intent.putExtra("model_filename", model.getFilename());
                        startActivity(intent);
                    }
                }
            });
            mRecyclerView.setAdapter(mAdapter);
            // Receivers and the sort label exist only in mode 0; other modes also skip
            // updateSortInfo, so the label stays as the layout defines it.
            if (mQueryMode == 0) {
                // register receivers for DataRefresher broadcasts
                modelUpdatedReceiver = new ModelUpdatedReceiver();
                activity.registerReceiver(modelUpdatedReceiver,
                        new IntentFilter("com.melribex.brickguide.network.DataRefresher.MODEL_UPDATED"));

                modelRefreshReceiver = new ModelRefreshReceiver();
                activity.registerReceiver(modelRefreshReceiver,
                        new IntentFilter("com.melribex.brickguide.network.DataRefresher.ACTION_MODEL_REFRESHING"));
                // show current sort field
                updateSortInfo();

            }

            // click sort by
            finder.find(R.id.layout_sort).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSortByDialog();
                }
            });

            // click search
            finder.find(R.id.layout_search).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        Intent intent = new Intent();
                        intent.setClass(activity, ModelSearchActivity.class);
                        startActivity(intent);
                    }
                }
            });

            // Count first, then request offset 0 with the current page size.
            refreshItemTotal();
            refreshFirstPage();
        }
    }

    /**
     * Six entries, one ascending and one descending for each of three fields; showSortByDialog and
     * updateSortInfo find the current choice by matching field and direction.
     */
    ArrayList<SortItem> createSortFields() {
        ArrayList<SortItem> sortFields = new ArrayList<SortItem>();
        sortFields.add(new SortItem(R.drawable.ic_action_date, "ReleaseDate", getString(R.string.field_release_date), true));
        sortFields.add(new SortItem(R.drawable.ic_action_date, "ReleaseDate", getString(R.string.field_release_date), false));
        sortFields.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), true));
        sortFields.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), false));
        sortFields.add(new SortItem(R.drawable.ic_action_part, "BrickQuantity", getString(R.string.field_brick_quantity), true));
        sortFields.add(new SortItem(R.drawable.ic_action_part, "BrickQuantity", getString(R.string.field_brick_quantity), false));
        return sortFields;
    }

    /**
     * Preselects the entry whose field and direction match the current sort, or index 0 if none
     * match. The choice returns through onDialogResult with MODEL_SORT_BY, and the cast requires
     * the host activity to be a BaseActivity.
     */
    protected void showSortByDialog() {
        String title = getResources().getString(R.string.sort_by_title);
        int selectedIndex = 0;
        for (int i = 0; i < (orderChoices.size()); i++) {
            SortItem item = orderChoices.get(i);
            if (item.getField().equals(orderByField) && (item.isAscending() == orderAsc)) {
                selectedIndex = i;
                break;
            }
        }
        if (getActivity() != null) {
            SortByDialogFragment.show((BaseActivity) getActivity(), RequestCodes.MODEL_SORT_BY, title, null, orderChoices, selectedIndex);
        }
    }

    /**
     * Shows the matching entry's display name with an ascending or descending label; with no match
     * the text view is left unchanged.
     */
    private void updateSortInfo() {
        for (SortItem item : orderChoices) {
            if (item.getField().equals(orderByField) && (item.isAscending() == orderAsc)) {
                String fieldText = item.getFieldName() + " "
                        + getString(orderAsc ? R.string.sort_by_ascending_label : R.string.sort_by_descending_label);
                finder.setText(R.id.tv_sort_field, fieldText);
                break;
            }
        }
    }

    /**
     * Ignores any result other than RESULT_OK. A new sort is saved, shown, reloaded from offset 0
     * and recounted.
     */
    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle info) {
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case RequestCodes.MODEL_SORT_BY: {
                SortItem item = SortByDialogFragment.getSelected(info);
                if (item != null) {
                    orderByField = item.getField();
                    orderAsc = item.isAscending();
                    savePreferences();
                    updateSortInfo();
                    android.util.Log.i(TAG, "Sort by " + orderByField + ", Ascending: " + orderAsc);
                    refreshFirstPage();
                    refreshItemTotal();
                }
                break;
            }
            default:
                break;
        }
    }

    /**********************************
     * Receivers
     **********************************/
    // Receive ACTION_MODEL_UPDATED
    public class ModelUpdatedReceiver extends BroadcastReceiver {
        /**
         * Acts only on the broadcast with has_more false. A toast shows the total only when it is
         * positive, and the list is recounted and reloaded only when record_updated is positive;
         * missing extras default to -1, so neither happens then.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            android.util.Log.i(TAG, "ACTION_MODEL_UPDATED received. refresh ModelInfo list.");
            int total = intent.getIntExtra("total", -1);
            int recordUpdated = intent.getIntExtra("record_updated", -1);
            // Model list loaded, refresh list view
            boolean hasMore = intent.getBooleanExtra("has_more", false);
            if (!hasMore) {
                // show toast, stop user waiting
                String toastMessage = getResources().getString(R.string.refresh_models_result);
                FragmentActivity activity = getActivity();
                if (activity != null && total > 0) {
                    ToastUtils.showMessage(activity, String.format(toastMessage, total));
                }
                if (recordUpdated > 0) {
                    refreshItemTotal();
                    refreshFirstPage();
                }
            }
        }
    }

    // Receive ACTION_MODEL_REFRESHING
    public class ModelRefreshReceiver extends BroadcastReceiver {
        /**
         * Stops the swipe spinner once DataRefresher reports that no model refresh is running;
         * while one is running the spinner keeps showing.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            android.util.Log.i(TAG, "ACTION_MODEL_REFRESH received. refresh ModelInfo list.");
            if (!DataRefresher.isModelRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }

}
