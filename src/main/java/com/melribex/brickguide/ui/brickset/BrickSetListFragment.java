/*
 * Shows a paged, sortable grid of product sets in one of three query modes: the whole list with an
 * optional theme filter, a text search, or the sets linked to one product id. onCreate reads the
 * mode and its data from the arguments. onViewCreated restores the saved sort, wires the sort,
 * theme and search controls, and in every mode except search counts the matching rows and starts
 * loader 0 for the first page. Each page is read by BrickSetLoader on a background thread and
 * handed to onLoadFinished, which adds it to the adapter and compares the adapter size with
 * mItemTotal to decide whether more pages exist. Dialog results, activity results, doSearch and
 * two broadcast receivers all lead back to the same sequence: recount, then reload from offset
 * zero.
 */
package com.melribex.brickguide.ui.brickset;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.db.ThemeDB;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.entity.ProductModel;
import com.melribex.brickguide.entity.SortItem;
import com.melribex.brickguide.network.DataRefresher;
import com.melribex.brickguide.ui.adapter.BrickSetAdapter;
import com.melribex.brickguide.ui.base.AsyncLoader;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.SortByDialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;
import com.melribex.brickguide.util.DBUtils;
import com.melribex.brickguide.util.NetUtils;
import com.melribex.brickguide.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Brick Set list fragment.
 */
public class BrickSetListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<ProductInfo>>, SwipeRefreshLayout.OnRefreshListener,
        TabsAdapter.TabCaptionUpdateSupporter {
    /**
     * Rows requested per page; copied into mItemPageSize, which every load request passes to the
     * loader.
     */
    public final static int DEFAULT_PAGE_SIZE = 20;
    /**
     * FIELD_MODE carries one of the MODE_ constants, and FIELD_DATA a string that MODE_MODEL
     * parses as a product id.
     */
    public final static String FIELD_DATA = "data";
    public final static String FIELD_MODE = "mode";

    public final static String TAG = "BrickSetFragment";
    public final static String THEME_CODE = "theme_code";
    /**
     * Bundle keys that carry the first row offset and the row count from refreshFirstPage or
     * refreshNextPage into onCreateLoader.
     */
    public final static String ITEM_START = "item_start";
    public final static String ITEM_PAGE_SIZE = "item_page_size";
    /**
     * Sentinel theme code meaning no theme filter; currentTheme falls back to it when the theme
     * dialog returns null.
     */
    public final static String ALL_THEME = "ALL_THEME";
    /**
     * Only MODE_LIST shows the filter bar and registers the broadcast receivers. MODE_SEARCH loads
     * nothing until doSearch supplies text. MODE_MODEL ends paging after its first load.
     */
    public final static int MODE_LIST = 1;
    public final static int MODE_SEARCH = 2;
    public final static int MODE_MODEL = 3;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Assigned by the tabs adapter; while it is null, refreshItemTotal leaves the tab caption
     * alone.
     */
    private TabCaptionUpdater mTabCaptionUpdater;
    private String currentTheme = ALL_THEME;
    private int queryMode = MODE_LIST;
    /**
     * Never null after onCreate, because a missing string is replaced with an empty one.
     */
    private String queryData = "";

    /**
     * Search text set by doSearch; while it is empty, the search count stays 0 and the loader
     * returns null.
     */
    private String findText = "";
    int mItemPageSize = DEFAULT_PAGE_SIZE;
    /**
     * Row count from the latest refreshItemTotal; refreshNextPage and onLoadFinished compare the
     * adapter size with it to decide whether another page exists.
     */
    int mItemTotal = 0;
    /**
     * Sort column and direction, loaded from and saved to the default shared preferences. The pair
     * must match an entry in orderChoices for the sort label and the dialog preselection to find
     * it.
     */
    String orderByField = "TimeStamp";
    boolean orderAsc = false;

    ArrayList<SortItem> orderChoices;

    /**
     * Set in onViewCreated from the screen width in dp.
     */
    private int mColumnCount = 1;

    BrickSetAdapter mAdapter;

    TextView tvEmpty;

    /**
     * Registered only in MODE_LIST and unregistered in onDestroyView under the same condition.
     */
    private BroadcastReceiver productUpdatedReceiver;
    private BroadcastReceiver productRefreshReceiver;

    /**
     * Offset of the page being loaded; 0 tells onLoadFinished to replace the list rather than
     * append to it.
     */
    private int mItemStart = 0;

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        this.mTabCaptionUpdater = updater;
    }

    /**
     * Called when a swipe gesture triggers a refresh.
     */
    @Override
    public void onRefresh() {
        refreshNetwork();
    }

    /**
     * Restores the saved sort and falls back to TimeStamp descending; does nothing while the
     * fragment is detached. It must run before updateSortInfo and before any load, because
     * getOrderByString reads these fields.
     */
    private void loadPreferences() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            orderByField = preferences.getString("brickset_sort_field", "TimeStamp");
            orderAsc = preferences.getBoolean("brickset_sort_ascending", false);
        }
    }

    private void savePreferences() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("brickset_sort_field", orderByField);
            editor.putBoolean("brickset_sort_ascending", orderAsc);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background.
            editor.apply();
        }
    }

    /**
     * Called when the fragment is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            queryMode = arguments.getInt(FIELD_MODE);
            queryData = arguments.getString(FIELD_DATA);

            if (queryData == null) queryData = "";

            Log.i(TAG, String.format("queryMode: %d, queryData: %s", queryMode, queryData));
        }

        // Built here rather than at field initialization because the labels need getString, which
        // requires an attached fragment.
        this.orderChoices = createSortFields();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.i(TAG, "onActivityCreated()");
    }

    /**
     * Loads the total item count in list, then shows the list header.
     */
    private void refreshItemTotal() {
        // Counts rows on the main thread using the same filter the loader applies for the current
        // mode. A mode that matches no case, or has empty input, leaves the count at 0.
        int totalItems = 0;
        // getHelper is balanced by releaseHelper below; ORMLite reference-counts the helper, so
        // every call path must release exactly once.
        SQLiteDatabase db = OpenHelperManager.getHelper(getActivity(), LegoDBHelper.class).getReadableDatabase();
        switch (queryMode) {
            case MODE_LIST:
                if (TextUtils.isEmpty(currentTheme) || currentTheme.equals(ALL_THEME)) {
                    totalItems = DBUtils.getRecordCount(db, "Products");
                } else {
                    String theme = currentTheme;
                    // The theme code is placed inside a double-quoted literal in the where clause,
                    // whereas the loader binds it as a query argument.
                    totalItems = DBUtils.getRecordCount(db, "Products",
                            String.format("%s = \"%s\"", "Theme", theme));
                }

                break;

            case MODE_MODEL:
                Log.i(TAG, "MODE_MODEL, productId: " + queryData);
                if (!TextUtils.isEmpty(queryData)) {
                    try {
                        // assume the query data is product Id.
                        int productId = Integer.parseInt(queryData);
                        // The total is the number of model rows for the product. The loader may
                        // return fewer, because models without a matching product row are skipped;
                        // onLoadFinished ends paging for this mode regardless.
                        totalItems = ProductModelDB.queryAll(getActivity(), productId).size();
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                break;

            case MODE_SEARCH:
                if (!TextUtils.isEmpty(findText)) {
                    // double the quotes so the text stays inside the quoted literal
                    String escaped = findText.replace("\"", "\"\"");
                    // Example: findText 10179 becomes the pattern %10179%, which matches that text
                    // anywhere in the set number or in the name column.
                    totalItems = DBUtils.getRecordCount(db, "Products",
                            String.format("%s LIKE \"%s\" OR %s LIKE \"%s\"",
                                    "SetNumber", "%" + escaped + "%",
                                    LString.ExtendFieldName("Name"), "%" + escaped + "%"));
                }
                break;
        }
        OpenHelperManager.releaseHelper();

        // A result of -1 leaves the previous total and tab caption unchanged.
        if (totalItems != -1) {
            mItemTotal = totalItems;

            if (mTabCaptionUpdater!=null) {
                String baseCaption = getString(R.string.tab_brickset);
                // Example: a total of 42 appends "(42)" to the base caption; a total of 0 shows
                // the base caption alone.
                String newCaption = mItemTotal > 0 ? baseCaption + String.format("(%d)", mItemTotal) : baseCaption;

                // update the caption in tab host view
                mTabCaptionUpdater.updateCaption(this, newCaption);
            }

            Log.i(TAG, String.format("refreshItemTotal: %d", mItemTotal));
        }

    }

    /**
     * Create the varies of order by fields of the list.
     * @return the array list.
     */
    ArrayList<SortItem> createSortFields() {
        // Each entry pairs a column with a direction. ProductId and Name appear once per
        // direction, while TimeStamp is offered only descending. An entry's position in this list
        // is the index showSortByDialog passes as the current selection.
        ArrayList<SortItem> items = new ArrayList<>();

        items.add(new SortItem(R.drawable.ic_action_date, "TimeStamp", getString(R.string.field_timestamp), false));   // default to newest first
        items.add(new SortItem(R.drawable.ic_action_part, "ProductId", getString(R.string.field_product_id), true));
        items.add(new SortItem(R.drawable.ic_action_part, "ProductId", getString(R.string.field_product_id), false));
        items.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name),  true));
        items.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), false));

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_brickset, null);
    }

    @Override
    public void onDestroyView() {
        // Unregister the product broadcast receivers.

       if(getActivity() != null) {
           if(MODE_LIST == queryMode) {
               try {
                   getActivity().unregisterReceiver(productUpdatedReceiver);
                   getActivity().unregisterReceiver(productRefreshReceiver);
               } catch (Exception e) {
                   e.printStackTrace();
               }
           }
       }

        super.onDestroyView();
    }

    @Override
    public Loader<List<ProductInfo>> onCreateLoader(int id, Bundle args) {
        // Snapshots the mode, data, theme, search text and order clause into a new loader, so
        // later changes to these fields only take effect on the next restartLoader. Missing keys
        // default to offset 0 and DEFAULT_PAGE_SIZE. Returns null while the fragment is detached.
        Log.i(TAG, "onCreateLoader");
        Loader<List<ProductInfo>> loader = null;

        Context context = getActivity();
        int itemStart = args.getInt(ITEM_START, 0);
        int pageSize = args.getInt(ITEM_PAGE_SIZE, DEFAULT_PAGE_SIZE);

        if (context != null) {
            loader = new BrickSetLoader(context, queryMode, queryData, currentTheme, findText, getOrderByString(), itemStart, pageSize);
        }

        return loader;
    }

    /**
     * Builds the ORDER BY clause with Android's LOCALIZED collation. Example: TimeStamp descending
     * gives "TimeStamp COLLATE LOCALIZED DESC". An empty field resets to TimeStamp and also
     * overwrites orderAsc with false.
     */
    private String getOrderByString() {
        String orderString;
        String fieldName = orderByField;

        if (TextUtils.isEmpty(fieldName)) {
            fieldName = "TimeStamp";
            orderAsc = false;   // always newest first
        }

        // Only the Name column is passed through LString.ExtendFieldName, matching how the search
        // queries name that column.
        if (orderByField.equals("Name")) {
            fieldName = LString.ExtendFieldName(fieldName);
        }
        if (orderAsc)
            orderString = fieldName + " COLLATE LOCALIZED ";
        else
            orderString = fieldName + " COLLATE LOCALIZED DESC";

        return orderString;
    }

    /**
     * Finds the orderChoices entry that matches both column and direction and shows its label with
     * the direction word. If no entry matches, for example TimeStamp ascending, the label is left
     * as it was.
     */
    private void updateSortInfo() {
        for (SortItem item : orderChoices) {
            if (item.getField().equals(orderByField) && (item.isAscending() == orderAsc)) {
                String sortInfo = item.getFieldName() + " " + getString(orderAsc ? R.string.sort_by_ascending_label : R.string.sort_by_descending_label);
                finder.setText(R.id.tv_sort_field, sortInfo);
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Preferences are loaded before the sort label is set and before the first load, so both
        // use the saved order.
        super.onViewCreated(view, savedInstanceState);
        loadPreferences();
        updateThemeButton();
        updateSortInfo();

        finder.find(R.id.layout_sort).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSortByDialog();
            }
        });

        finder.find(R.id.layout_theme).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    // The current theme is passed so the dialog can mark it; the choice returns
                    // through onDialogResult under PRODUCT_FILTER_BY_THEME.
                    ThemeDialogFragment.show((BaseActivity) activity, RequestCodes.PRODUCT_FILTER_BY_THEME, currentTheme);
                }
            }
        });

        finder.find(R.id.layout_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    Intent intent = new Intent();
                    intent.setClass(activity, BrickSetSearchActivity.class);
                    startActivity(intent);
                }
            }
        });

        final FragmentActivity activity = getActivity();
        // Register for product update broadcasts.
        if (activity != null ) {

            // Only the plain list reacts to product refresh broadcasts; the search and model views
            // never register the receivers.
            if(MODE_LIST == queryMode) {
                productUpdatedReceiver = new ProductUpdatedReceiver();
                activity.registerReceiver(productUpdatedReceiver, new IntentFilter(
                        "com.melribex.brickguide.network.DataRefresher.PRODUCT_UPDATED"));

                productRefreshReceiver = new ProductRefreshReceiver();
                activity.registerReceiver(productRefreshReceiver, new IntentFilter(
                        "com.melribex.brickguide.network.DataRefresher.ACTION_PRODUCT_REFRESHING"));
            }
        }

        // init UI component
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);

        float density  = getResources().getDisplayMetrics().density;
        // Converts the width to dp. Example: 1080 px at density 2.625 gives 411 dp.
        int dpWidth = (int) (outMetrics.widthPixels / density);

        // For example, 411 dp wide gives 1 column and 960 dp gives 3; each column gets at least
        // 300 dp, and a narrower screen still gets one.
        mColumnCount = Math.max(1, (int)(dpWidth / 300f));

        mRecyclerView = (RecyclerView) finder.find(R.id.rv_list);
        mSwipeRefreshLayout= (SwipeRefreshLayout) finder.find(R.id.swipeLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), mColumnCount));
        // The adapter starts with no data; every row arrives through onLoadFinished.
        mAdapter = new BrickSetAdapter(null );
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(() -> {

        });

        // set recycler view after setOnLoadMoreListener()?
        mRecyclerView.setAdapter(mAdapter);
        // Scrolling near the end calls refreshNextPage; onLoadFinished then reports to this module
        // whether loading is complete or has ended.
        mAdapter.getLoadMoreModule().setOnLoadMoreListener(this::refreshNextPage);
        mAdapter.setOnItemClickListener((adapter, view1, position) -> {
            // Opens the detail screen for the tapped set, keyed by its set number.
            ProductInfo product = (ProductInfo) adapter.getItem(position);

            Log.i(TAG, "Brick Set Number: " + product.getNumber());
            Intent intent = new Intent();
            intent.setClass(activity, ProductInfoActivity.class);
            intent.putExtra("number", product.getNumber());
            startActivity(intent);
        });

        // Full-size centred message that the adapter shows while it holds no rows.
        tvEmpty = new TextView(getActivity());
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        tvEmpty.setText(R.string.no_bricksets);

        mAdapter.setEmptyView(tvEmpty);

        // filter layout only show on MODE_LIST.
        if(MODE_LIST != queryMode) {
            finder.find(R.id.layout_filter).setVisibility(View.GONE);
        }

        // Search mode stays empty here; its first count and page come from doSearch.
        if (MODE_SEARCH != queryMode) {
            refreshItemTotal();
            refreshFirstPage();
        }

    }

    /**
     * Preselects the entry that matches the current column and direction, falling back to index 0
     * (TimeStamp descending). Request code 1 routes the choice to case 1 of onDialogResult.
     */
    protected void showSortByDialog() {
        String title = getResources().getString(R.string.sort_by_title);

        int curIndex = 0;
        for (int i=0; i < orderChoices.size(); i++) {
            SortItem item = orderChoices.get(i);
            if (item.getField().equals(orderByField)
                    && (item.isAscending() == orderAsc)) {
                curIndex = i;
                break;
            }
        }

        if (getActivity() != null) {
            SortByDialogFragment.show((BaseActivity) getActivity(), 1, title, null , orderChoices, curIndex);
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Bundle data) {
        // Results other than RESULT_OK are ignored.
        if (Activity.RESULT_OK == resultCode) {
            switch(requestCode) {
                case 1:
                    SortItem sortItem = SortByDialogFragment.getSelected(data);
                    if (sortItem != null) {
                        orderByField = sortItem.getField();
                        orderAsc = sortItem.isAscending();
                        // A sort change is saved and relabelled, then the first page is reloaded
                        // without a recount, because sorting does not change the number of rows.
                        savePreferences();
                        updateSortInfo();
                        Log.i(TAG, "Sort by " + orderByField + ", Ascending: " + orderAsc);
                        refreshFirstPage();
                    }
                    break;

                case RequestCodes.PRODUCT_FILTER_BY_THEME:
                    String theme = ThemeDialogFragment.getSelected(data);

                    // The MORE_THEME choice opens the full theme list; its result arrives in
                    // onActivityResult under PRODUCT_FILTER_BY_THEME_ALL.
                    if(TextUtils.equals(theme, "MORE_THEME") && getActivity() != null) {
                        Log.i(TAG, "start ThemeListActivity");

                        Intent intent = new Intent(getActivity(), ThemeListActivity.class);
                        startActivityForResult(intent, RequestCodes.PRODUCT_FILTER_BY_THEME_ALL);
                    } else {
                        currentTheme = theme;
                        if(currentTheme == null ) currentTheme = ALL_THEME;

                        // The count must come before the page load so that mItemTotal matches the
                        // new filter when the first page is delivered.
                        refreshItemTotal();
                        refreshFirstPage();

                        updateThemeButton();
                    }
                    break;
            }
        }
    }

    /**
     * Updates the theme button title.
     */
    public void updateThemeButton() {
        // When the theme code is not found in ThemeDB, the button keeps its previous label.
        if(ALL_THEME.equals(currentTheme)) {
            finder.setText(R.id.tv_theme, R.string.all_themes);
        } else {
            LegoTheme theme = ThemeDB.query(getActivity(), currentTheme);
            if(theme != null) {
                finder.setText(R.id.tv_theme, theme.getName());
            }
        }
    }

    /**
     * Handles the callback from the search box.
     */
    public void doSearch(String search) {
        // Stores the text the loader will snapshot, then recounts before reloading so paging
        // compares against the new total.
        findText = search;

        // refresh the item total and item list
        refreshItemTotal();
        refreshFirstPage();
    }

    /**
     * Retrieves the latest products info from the network.
     */
    public void refreshNetwork() {
        // Asks the data refresher for fresh products, or shows an error toast when the device is
        // offline.
        if (!NetUtils.isNetworkConnected(getActivity())) {
            if (getActivity() != null) {
                ToastUtils.show(getActivity(), R.string.error_no_network);
            }
            // No refresh broadcast follows offline, so the spinner is stopped here.
            mSwipeRefreshLayout.setRefreshing(false);
        } else {
            // The spinner stays on until ProductRefreshReceiver sees that the refresher has
            // stopped.
            DataRefresher.getInstance().refreshProducts(getActivity());
        }
    }

    /**
     * Reloads the data to the first page.
     */
    private void refreshFirstPage() {
        Log.i(TAG, "refreshFirstPage()");
        // Resetting the offset makes onLoadFinished clear the adapter before adding this page.
        mItemStart = 0;

        Bundle bundle = new Bundle();
        bundle.putInt(ITEM_START, mItemStart);
        bundle.putInt(ITEM_PAGE_SIZE, mItemPageSize);
        // Always uses loader id 0 and replaces any loader already under that id.
        getLoaderManager().restartLoader(0, bundle, this);
    }

    /**
     * Loads the next page of the data
     */
    private void refreshNextPage() {
        // getLoaderManager requires an attached fragment, so a late load-more callback is dropped.
        if (!isAdded()) return;

        List<ProductInfo> products = mAdapter.getData();
        Log.i(TAG, "refreshNextPage(), current: " + products.size());
        // Example: with 20 rows loaded and a total of 20, nothing is requested; with 20 of 45, the
        // next request starts at offset 20.
        if (products.size() == mItemTotal) return;

        mItemStart = products.size();

        Bundle args = new Bundle();
        args.putInt(ITEM_START, mItemStart);
        args.putInt(ITEM_PAGE_SIZE, mItemPageSize);
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Called when the Loader has finished loading the data that has been queried from the database.
     * The list is cleared when the first page is loaded, then the brickset items are appended.
     *
     * @param loader Loader
     * @param products data
     */
    @Override
    public void onLoadFinished(Loader<List<ProductInfo>> loader, List<ProductInfo> products) {
        // A null result, from empty search text or empty data, leaves the list unchanged, but the
        // paging state below is still updated.
        if (products != null) {
            Log.i(TAG, String.format("query result: %d", products.size()));
            // Clear the list when loading the first page
            if (mItemStart == 0) {
                mAdapter.getData().clear();
                mAdapter.notifyDataSetChanged();
            }

            mAdapter.addData(products);
        }

        // Example: with a total of 45, pages of 20, 20 and 5 end paging after the third load.
        // MODE_MODEL ends after its single load because its loader returns every match at once.
        if (mAdapter.getData().size() == mItemTotal || MODE_MODEL == queryMode) {
            mAdapter.getLoadMoreModule().loadMoreEnd();
            Log.i(TAG, String.format("onLoadFinished: loadMoreEnd, %d", mAdapter.getData().size()));
        } else {
            mAdapter.getLoadMoreModule().loadMoreComplete();
            Log.i(TAG, String.format("onLoadFinished: loadMoreComplete, %d", mAdapter.getData().size()));
        }

        // Destroying the loader after each delivery means every page is read by a fresh loader
        // built with new arguments.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * nothing to do.
     * @param loader The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(Loader<List<ProductInfo>> loader) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The theme code arrives in the THEME_CODE extra; other request codes go to the
        // superclass.
        if (requestCode == RequestCodes.PRODUCT_FILTER_BY_THEME_ALL) {
            if (resultCode == Activity.RESULT_OK) {
                currentTheme = data.getExtras().getString("THEME_CODE");

                // As in onDialogResult, recounting before the reload keeps paging consistent with
                // the new filter.
                refreshItemTotal();
                // after loading the new item total, refreshFirstPage will update the list
                refreshFirstPage();
                // update title
                updateThemeButton();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * List loader
     */
    public static class BrickSetLoader extends AsyncLoader<List<ProductInfo>> {
        final static String TAG = "BrickSetLoader";

        int queryMode;
        String queryData;
        String findText;
        String themeCode;
        String orderBy;
        int start;
        int limit;

        /**
         * Copies every query input so the background load never reads the fragment's mutable
         * fields.
         */
        public BrickSetLoader(Context context, int mode, String data, String theme, String findText, String orderBy, int start, int limit) {
            super(context);
            Log.i(TAG, "BrickSetLoader created!");
            queryMode = mode;
            queryData = data;
            this.findText = findText;
            themeCode = theme;
            this.orderBy = orderBy;
            this.start = start;
            this.limit = limit;

            Log.i(TAG, String.format("BrickSetLoader created. start: %d, limit: %d", start, limit));
        }

        /**
         * @return The list of products
         */
        @Override
        public List<ProductInfo> loadInBackground() {
            // Runs off the main thread. Returns null when the mode matches no case or its input is
            // empty, which onLoadFinished treats as nothing to add.
            List<ProductInfo> products = null;
            Log.i(TAG, String.format("BrickSetLoader.loadInBackground. start: %d, limit: %d", start, limit));
            switch (queryMode) {
                case MODE_LIST:
                    if (TextUtils.isEmpty(themeCode) || themeCode.equals(ALL_THEME)) {
                        products = ProductDB.queryAll(getContext(), null, null, orderBy, start, limit);
                    } else {
                        // The theme code is bound as an argument rather than placed inside the
                        // query text.
                        products = ProductDB.queryAll(getContext(), "Theme = ?", new String[]{themeCode}, orderBy, start, limit);
                    }
                    break;

                case MODE_MODEL:
                    Log.i(TAG, "MODE_MODEL, productId: " + queryData);
                    if (!TextUtils.isEmpty(queryData)) {
                        // This mode ignores start and limit and returns all matches in one list; a
                        // non-numeric id yields an empty list.
                        products = new ArrayList<>();

                        try {
                            // assume the query data is product Id.
                            int productId = Integer.parseInt(queryData);

                            List<ProductModel> productModels = ProductModelDB.queryAll(getContext(), productId);

                            for (ProductModel productModel : productModels) {
                                Log.i(TAG, "Match: " + productModel.getSetNumber());
                                // Each model's set number is looked up in turn; numbers with no
                                // product row are logged and skipped.
                                ProductInfo productInfo = ProductDB.queryInfo(getContext(), productModel.getSetNumber());

                                if (productInfo != null) products.add(productInfo);
                                else
                                    Log.i(TAG, "NOT FOUND Brickset: " + productModel.getSetNumber());
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                case MODE_SEARCH:
                    // Do the search
                    if (!TextUtils.isEmpty(findText)) {
                        // The same pattern is bound for both set number and name, so either column
                        // can match.
                        String query = "%" + findText + "%";
                        products = ProductDB.queryAll(getContext(), "SetNumber LIKE ? OR " +
                                LString.ExtendFieldName("Name") + " LIKE ?", new String[]{query, query}, orderBy, start, limit);
                    }
                    break;
            }

            return products;
        }
    }

    /**
     * Acts on refresh progress broadcasts only once has_more is false. It shows the total in a
     * toast when positive, and recounts and reloads the first page only if records changed.
     * Missing extras default to -1 and false, so a bare intent counts as final, with no toast and
     * no reload.
     */
    public class ProductUpdatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION_PRODUCT_UPDATED received. refresh brickset list.");

            int totalCount = intent.getIntExtra("total", -1);
            int recordUpdated = intent.getIntExtra("record_updated", -1);
            boolean hasMore = intent.getBooleanExtra("has_more", false);

            if (!hasMore) {
                String message = getResources().getString(R.string.refresh_products_result);
                FragmentActivity activity = getActivity();
                if (activity != null && totalCount > 0) {
                    // The resource string is a format pattern that receives the total count.
                    ToastUtils.show(activity, String.format(message, totalCount));
                }

                if (recordUpdated > 0) {
                    refreshItemTotal();
                    refreshFirstPage();
                }
            }

        }
    }

    /**
     * Stops the swipe spinner once the data refresher reports that it is no longer refreshing;
     * broadcasts sent while it is still running leave the spinner on.
     */
    public class ProductRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "ACTION_PRODUCT_REFRESH received.");
            if (!DataRefresher.isProductRefreshing()) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    }


}
