/*
 * Shows a paged grid of the models at one level, read from the local database and sorted by a
 * field and direction that are saved per level in shared preferences. onCreate reads the level
 * argument, onViewCreated builds the grid and its adapter, and onActivityCreated registers two
 * broadcast receivers and then loads the row count and the first page. loadDataFromDb reads one
 * page from mItemStart; refreshFirstPage restarts the list at offset 0, and refreshNextPage
 * appends after the rows already shown. Swipe-to-refresh asks DataRefresher to fetch models from
 * the network, and the receivers reload the list and stop the spinner when it reports back.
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.R;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.manager.ModelManager;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.DBUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.util.List;
import java.util.Locale;

public class ModelInfoListFragment extends DialogFragment
        implements ModelListRefreshable, SwipeRefreshLayout.OnRefreshListener, TabsAdapter.TabCaptionUpdateSupporter {
    public static final String ITEM_START = "item_start";
    public static final String ITEM_PAGE_SIZE = "item_page_size";
    /**
     * Argument key for the model level; the level filters every query and is appended to both
     * preference keys.
     */
    public static final String FIELD_LEVEL = "field_level";
    public static final int DEFAULT_PAGE_SIZE = 40;
    private static final String TAG = "ModelInfoListFragment";
    private ModelAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Stays 1 when the fragment has no arguments.
     */
    private int mLevel = 1;
    private TabCaptionUpdater mTabCaptionUpdater;
    private BroadcastReceiver modelUpdatedReceiver;
    private BroadcastReceiver modelRefreshReceiver;

    /**
     * Defaults match those in loadPreferences and are replaced by the saved values once an
     * activity is available.
     */
    String mOrderBy = "ReleaseDate";
    boolean mOrderAsc = false;

    /**
     * mItemStart is the offset of the next query, and mItemTotal is the row count for this level,
     * 0 until refreshItemTotal gets a result.
     */
    int mItemPageSize = DEFAULT_PAGE_SIZE;
    int mItemTotal = 0;
    int mItemStart = 0;

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        mTabCaptionUpdater = updater;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mLevel = getArguments().getInt(FIELD_LEVEL);
        }

        // Needs mLevel set above, because the preference keys end with the level.
        loadPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_model_info_list, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) finder.find(R.id.rv_list);
        mSwipeRefreshLayout = (SwipeRefreshLayout) finder.find(R.id.swipeLayout);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        // The column count comes from the screen width, at 150 dp per column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getGridColumnCount()));
        // The adapter starts empty; loadDataFromDb fills it one page at a time.
        mAdapter = new ModelAdapter(null);
        // Reaching the end of the grid calls refreshNextPage, which appends the next page.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::refreshNextPage);
        mRecyclerView.setAdapter(mAdapter);

        // The item or the activity can be null once the fragment is detached, so the click is then
        // ignored.
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            ModelInfo modelInfo = (ModelInfo) adapter.getItem(position);
            if(modelInfo == null) return;
            FragmentActivity activity = getActivity();
            if(activity == null) return;
            ModelManager.showModelInfo(activity, modelInfo);
        });

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        loadPreferences();

        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Both receivers are registered on the activity and removed in onDestroyView.
        modelUpdatedReceiver = new ModelUpdatedReceiver();
        IntentFilter filter = new IntentFilter("com.melribex.brickguide.network.DataRefresher.MODEL_UPDATED");
        activity.registerReceiver(modelUpdatedReceiver, filter);

        modelRefreshReceiver = new ModelRefreshReceiver();
        filter = new IntentFilter("com.melribex.brickguide.network.DataRefresher.ACTION_MODEL_REFRESHING");
        activity.registerReceiver(modelRefreshReceiver, filter);

        // The count is loaded first, so that the first page's end check in loadDataFromDb compares
        // against the real total.
        refreshItemTotal();
        refreshFirstPage();
    }

    /**
     * Width in pixels divided by density gives dp, and the result is divided by 150 and truncated;
     * for example, 1080 px at density 2.625 is about 411 dp, which gives 2 columns.
     */
    private int getGridColumnCount() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        float dpWidth = metrics.widthPixels / getResources().getDisplayMetrics().density;
        int col = (int) (dpWidth / 150);

        return col;
    }

    @Override
    public void onDestroyView() {
        if (getActivity() != null) {
            // unregisterReceiver throws for a receiver that was never registered, as when
            // onActivityCreated returned early, so the error is caught.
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
     * With no connection, no refresh broadcast will arrive to stop the spinner, so it is stopped
     * here; otherwise ModelRefreshReceiver stops it later.
     */
    private void refreshNetwork() {
        if (!NetUtils.isNetworkConnected(getActivity())) {
            if (getActivity() != null) {
                ToastUtils.show(getActivity(), R.string.error_no_network);
            }

            mSwipeRefreshLayout.setRefreshing(false);
            return;
        }

        DataRefresher.getInstance().refreshModels(getActivity());
    }

    @Override
    public void onRefresh() {
        refreshNetwork();
    }

    @Override
    public void reloadList() {
        refreshFirstPage();
    }

    /**
     * Saves the new sort and reloads from offset 0 before recounting the rows.
     */
    @Override
    public void orderBy(String field, boolean asc) {
        mOrderBy = field;
        mOrderAsc = asc;

        savePreferences();

        Log.i(TAG, "Sort by " + mOrderBy + ", Ascending: " + mOrderAsc);

        refreshFirstPage();
        refreshItemTotal();
    }

    @Override
    public String getOrderBy() {
        return mOrderBy;
    }

    @Override
    public boolean getOrderAscend() {
        return mOrderAsc;
    }

    /**
     * Keys carry the level, so level 2 reads "model_sort_field2" and "model_sort_ascending2"; when
     * detached, the current values stay.
     */
    private void loadPreferences() {
        final Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
            mOrderBy = settings.getString("model_sort_field" + mLevel, "ReleaseDate");
            mOrderAsc = settings.getBoolean("model_sort_ascending" + mLevel, false);
        }
    }

    private void savePreferences() {
        final Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("model_sort_field" + mLevel, mOrderBy);
            editor.putBoolean("model_sort_ascending" + mLevel, mOrderAsc);

            // apply writes in the background and does not report failure.
            editor.apply();
        }
    }

    /**
     * Counts the rows at this level, always releasing the helper in the finally block; a result of
     * -1 leaves the previous total in place.
     */
    private void refreshItemTotal() {
        LegoDBHelper dbHelper = OpenHelperManager.getHelper(getActivity(), LegoDBHelper.class);
        int total;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Locale.US keeps the digits ASCII, so level 3 gives "level = 3".
            total = DBUtils.getRecordCount(db, "Models", String.format(Locale.US, "%s = %d", "level", mLevel));
        } finally {
            OpenHelperManager.releaseHelper();
        }
        if (total != -1) {
            mItemTotal = total;
        }
        Log.i(TAG, String.format("refreshItemTotal: %d", mItemTotal));
    }

    /**
     * Builds the ORDER BY clause with localized collation. An empty field falls back to
     * ReleaseDate descending and also sets mOrderAsc to false. "Name" is first passed through
     * LString.ExtendFieldName. For example, ReleaseDate with mOrderAsc false gives "ReleaseDate
     * COLLATE LOCALIZED DESC".
     */
    private String createOrderByString() {
        String fld = mOrderBy;

        if (TextUtils.isEmpty(fld)) {
            mOrderAsc = false;
            fld = "ReleaseDate";
        }
        if (fld.equals("Name")) {
            fld = LString.ExtendFieldName("Name");
        }

        String order_by;
        if (mOrderAsc) {
            order_by = fld + " COLLATE LOCALIZED ";
        } else {
            order_by = fld + " COLLATE LOCALIZED DESC";
        }

        return order_by;
    }

    private void refreshFirstPage() {
        Log.i(TAG, "refreshFirstPage()");
        mItemStart = 0;

        loadDataFromDb();
    }

    private void refreshNextPage() {
        Log.i(TAG, "refreshNextPage()");
        // The offset is the number of rows already shown, so after two pages of 40 the next query
        // starts at 80.
        mItemStart = mAdapter.getData().size();

        loadDataFromDb();
    }

    /**
     * Queries one page with the level as a bound argument, using mItemStart as the offset and
     * mItemPageSize as the limit. At offset 0 the adapter is cleared before the rows are added.
     * When the shown count equals mItemTotal, loadMoreEnd stops further loading; otherwise
     * loadMoreComplete allows the next page.
     */
    private void loadDataFromDb() {
        String selection =  "level = ?";
        String selectionArgs[] = new String[1];
        selectionArgs[0] = Integer.toString(mLevel);
        String order_by = createOrderByString();
        List<ModelInfo> data = ModelDB.queryAll(getContext(), selection, selectionArgs, order_by, mItemStart, mItemPageSize);
        if (mItemStart == 0) {
            mAdapter.getData().clear();
            mAdapter.notifyDataSetChanged();
        }

        mAdapter.addData(data);

        if (mAdapter.getData().size() == mItemTotal) {
            mAdapter.getLoadMoreModule().loadMoreEnd();
            Log.i(TAG, "onLoadFinished: load completed");
        } else {
            mAdapter.getLoadMoreModule().loadMoreComplete();
        }
    }

    /**
     * Acts only on a broadcast whose has_more is false. It shows the total when that is positive,
     * and recounts and reloads only when record_updated is positive; missing extras default to -1
     * and false.
     */
    public class ModelUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION_MODEL_UPDATED received. refresh ModelInfo list.");

            int total = intent.getIntExtra("total", -1);
            int record_updated = intent.getIntExtra("record_updated", -1);
            boolean has_more = intent.getBooleanExtra("has_more", false);

            if(!has_more) {
                String title_format = getResources().getString(R.string.refresh_models_result);
                FragmentActivity activity = getActivity();
                if(activity != null && total > 0) {
                    ToastUtils.show(activity, String.format(title_format, total));
                }

                if(record_updated > 0) {
                    refreshItemTotal();
                    refreshFirstPage();
                }
            }
        }
    }

    /**
     * Stops the swipe spinner once DataRefresher reports it is no longer refreshing; while a
     * refresh continues, the spinner stays.
     */
    public class ModelRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION_MODEL_REFRESH received. refresh ModelInfo list.");

            if(!DataRefresher.isModelRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }
}
