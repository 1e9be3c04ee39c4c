/*
 * Shows a grid of ModelInfo items fetched by a ModelLoader through the LoaderManager, with the
 * query shaped by a mode and data string from the fragment arguments plus an optional search text.
 * refreshData restarts loader 0. onLoadFinished then fills the ModelAdapter and reports the result
 * count to a TabCaptionUpdater if one was set. Modes 1 and 3 load as soon as the view is set up.
 * Mode 3 also listens for a favorite-changed broadcast and reloads on each one, registering the
 * receiver in onActivityCreated and unregistering it in onDestroyView.
 */
package com.melribex.brickguide.ui.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.manager.ModelManager;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;

import java.util.List;

public class ModelSimpleListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<ModelInfo>>, TabsAdapter.TabCaptionUpdateSupporter, TabsAdapter.ContentRefreshable {

    private static final String TAG = "ModelSimpleListFragment";

    public static final String FIELD_MODE = "mode";
    public static final String FIELD_DATA = "query_data";
    public static final String ITEM_PAGE_SIZE = "item_page_size";
    public static final String ITEM_START = "item_start";
    public static final int DEFAULT_PAGE_SIZE = 20;

    /**
     * Replaced in onActivityCreated by a value derived from the screen width before the grid is
     * built.
     */
    private int mColumnCount = 2;
    private ModelAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private FavoriteChangedReceiver mFavoriteChangedReceiver;

    int mQueryMode = 0;     // 3: favorites
    String mQueryData = "";

    /**
     * Search text passed to every loader; doSearch sets it.
     */
    private String findText = "";
    int mItemPageSize = DEFAULT_PAGE_SIZE;
    /**
     * Only tells onLoadFinished whether to clear the adapter before appending; refreshData always
     * sets it to 0.
     */
    int mItemStart = 0;
    private TabCaptionUpdater mTabCaptionUpdater = null;

    public ModelSimpleListFragment() {
        // Required empty constructor
    }

    @Override
    public Loader<List<ModelInfo>> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");

        FragmentActivity activity = getActivity();
        if (activity != null) {
            String orderBy = createOrderByString();
            // The loader is built from the fragment's fields, not from args, so the bundle from
            // refreshData does not change the query; the last two arguments are fixed at 0 and -1.
            Loader<List<ModelInfo>> loader = new ModelLoader(activity, mQueryMode, mQueryData, findText, orderBy, 0, -1);
            return loader;
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<ModelInfo>> loader, List<ModelInfo> data) {
        if (data != null) {
            Log.i(TAG, String.format("query result: %d", data.size()));

            // With a start of 0, the old items are dropped so a reload or a new search replaces
            // the list instead of appending to it.
            if (mItemStart == 0) {
                mAdapter.getData().clear();
                mAdapter.notifyDataSetChanged();
            }

            Log.i(TAG, String.format("data:", data));
            mAdapter.addData(data);

            if (mTabCaptionUpdater != null) {
                // The count is the size of this batch, e.g. 12 results give the models caption
                // followed by "(12)".
                String caption = getString(R.string.tab_models) + String.format("(%d)", data.size());
                mTabCaptionUpdater.updateCaption(this, caption);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ModelInfo>> loader) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle bundle = getArguments();

            // Missing keys leave the Bundle defaults, so the mode becomes 0 when FIELD_MODE is
            // absent.
            mQueryMode = bundle.getInt(FIELD_MODE);
            mQueryData = bundle.getString(FIELD_DATA);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_model_list_simple, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        if (activity != null) {
            WindowManager windowManager = activity.getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            float density = getResources().getDisplayMetrics().density;
            float dpWidth = displayMetrics.widthPixels / density;
            // Columns are sized at about 150 dp each; a 1080 px wide screen at density 3 is 360
            // dp, giving (int)2.4 = 2 columns.
            mColumnCount = (int) (dpWidth/150f);

            mRecyclerView = finder.find(R.id.rv_list);
            // set the layout manager to the recyclerview
            mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
            // create the Adapter to bind the items
            mAdapter = new ModelAdapter(null);
            // attach the adapter to the recyclerview
            mRecyclerView.setAdapter(mAdapter);
            // A tapped item opens its details via ModelManager, using the activity captured above.
            mAdapter.setOnItemClickListener((adapter, view, position) -> {
                ModelInfo model = (ModelInfo)adapter.getItem(position);
                ModelManager.showModelInfo(activity, model);
            });

            // 显示一行提示文字
            TextView emptyTextView = new TextView(getActivity());
            emptyTextView.setGravity(Gravity.CENTER);
            emptyTextView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            emptyTextView.setText(R.string.no_models);
            // The adapter shows this centered text whenever it holds no items.
            mAdapter.setEmptyView(emptyTextView);

            // Tab显示时刷新内容
            if (mQueryMode == 1 || mQueryMode == 3) {
                refreshData();
            }

            // 只有显示收藏Tab时，注册收藏列表变化消息
            if (mQueryMode == 3) {
                Context context = getContext();
                if (context != null) {
                    // 初始化BroadcastReceiver
                    mFavoriteChangedReceiver = new FavoriteChangedReceiver();
                    // The receiver is registered only for the favorites mode, and only while the
                    // view exists, so favorite changes elsewhere reload this list.
                    IntentFilter intentFilter = new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_MODEL_CHANGED");
                    context.registerReceiver(mFavoriteChangedReceiver, intentFilter);
                    Log.i(TAG, "onStart: registerReceiver");
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        // 只有显示收藏Tab时，注销收藏列表变化消息
        if (mQueryMode == 3) {
            Context context = getContext();
            if (context == null) return;

            context.unregisterReceiver(mFavoriteChangedReceiver);
            Log.i(TAG, "onStop: unregisterReceiver");
        }
        super.onDestroyView();
    }

    @Override
    public void refreshData() {
        Log.i(TAG, "refreshData()");

        // Resetting the start before restarting makes the next onLoadFinished clear the adapter;
        // restartLoader discards any loader 0 still running, so only the newest query's results
        // arrive.
        mItemStart = 0;
        Bundle bundle = new Bundle();
        bundle.putInt(ITEM_START, mItemStart);
        bundle.putInt(ITEM_PAGE_SIZE, mItemPageSize);
        getLoaderManager().restartLoader(0, bundle, this);
    }

    private String createOrderByString() {
        // A fixed SQL-style ordering that puts the newest release dates first and compares them
        // with localized collation.
        String orderByString = "ReleaseDate COLLATE LOCALIZED DESC";

        return orderByString;
    }

    public void doSearch(String findText) {
        // The text is stored before refreshing because the loader reads findText when it is
        // created.
        this.findText = findText;
        refreshData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the model detail screen reloads the list so edits made there, such as
        // favorite changes, show up; other request codes are only passed to super.
        if (requestCode == RequestCodes.MODEL_VIEW_INFO) {
            refreshData();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        // Without an updater, onLoadFinished skips the caption update.
        mTabCaptionUpdater = updater;
    }

    /**
     * 接收收藏更改Broadcast
     */
    public class FavoriteChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "FavoriteChangedReceiver received.");
            // Reloads the outer fragment on every matching broadcast, with the same
            // clear-and-refill path as a manual refresh.
            ModelSimpleListFragment.this.refreshData();
        }

    }
}
