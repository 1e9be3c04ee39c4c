/*
 * Lists brick sets in a grid whose contents depend on the mode argument: all sets or one theme, a
 * text search, the sets linked to one model, or the user's favorites. refreshData restarts loader
 * 0, and onCreateLoader builds a BrickSetLoader from the fragment's current mode, data, theme,
 * search text and sort order. The loader's loadInBackground then queries the local databases.
 * onLoadFinished hands a non-null result to the adapter and reports the count to the tab caption
 * updater. In favorite mode, a broadcast receiver is registered in onActivityCreated and
 * unregistered in onDestroyView, and it reloads the list whenever the favorite-changed broadcast
 * arrives.
 */
package com.melribex.brickguide.ui.brickset;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.entity.ProductModel;
import com.melribex.brickguide.entity.SortItem;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.ui.adapter.BrickSetAdapter;
import com.melribex.brickguide.ui.base.AsyncLoader;
import com.melribex.brickguide.ui.base.DialogFragment;
import com.melribex.brickguide.ui.base.TabCaptionUpdater;
import com.melribex.brickguide.ui.base.TabsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 套装列表
 */
public class BrickSetSimpleListFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<ProductInfo>>,
        TabsAdapter.TabCaptionUpdateSupporter, TabsAdapter.ContentRefreshable {
    public static final String TAG = "BrickSetFragment";

    public static final String FIELD_MODE = "mode";
    public static final String FIELD_DATA = "data";
    public static final String ALL_THEME = "ALL_THEME";
    public static final String THEME_CODE = "theme_code";

    private RecyclerView mRecyclerView;
    public static final int MODE_LIST = 1;
    public static final int MODE_SEARCH = 2;
    public static final int MODE_MODEL = 3;
    public static final int MODE_FAVORITE = 4;
    BrickSetAdapter mAdapter;


    TextView tvEmpty;
    ArrayList<SortItem> orderChoices;
    private String currentTheme = ALL_THEME;
    private TabCaptionUpdater mTabCaptionUpdater;
    private FavoriteChangedReceiver mFavoriteChangedReceiver;
    /**
     * Defaults to MODE_LIST. When arguments exist but lack the mode key, it reads as 0, which
     * matches none of the MODE_ constants, so the loader returns null.
     */
    private int queryMode = MODE_LIST;
    private String queryData = "";
    private String findText = "";
    /**
     * Together with orderAsc, this yields the sort text that getOrderByString builds and passes to
     * the loader.
     */
    String orderByField = "TimeStamp";
    boolean orderAsc = false;

    @Override
    public void setTabCaptionUpdater(TabCaptionUpdater updater) {
        mTabCaptionUpdater = updater;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {

            queryMode = args.getInt(FIELD_MODE);

            queryData = args.getString(FIELD_DATA);
            if (queryData == null) {
                queryData = "";
            }

            Log.i(TAG, String.format("queryMode: %d, queryData: %s", queryMode, queryData));
        }

        orderChoices = createSortFields();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.i(TAG, "onActivityCreated()");
        // Only favorite mode listens for changes, so the receiver exists only in that mode, and
        // onDestroyView unregisters it under the same check.
        if (queryMode == MODE_FAVORITE) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            mFavoriteChangedReceiver = new FavoriteChangedReceiver();
            context.registerReceiver(mFavoriteChangedReceiver, new IntentFilter("com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_PRODUCT_CHANGED"));
        }
    }

    @Override
    public void onDestroyView() {
        if (queryMode == MODE_FAVORITE) {
            Context context = getContext();
            if (context == null) {
                return;
            }
            context.unregisterReceiver(mFavoriteChangedReceiver);
        }

        super.onDestroyView();
    }

    /**
     * Builds five sort choices. ProductId and Name each appear twice, differing only in the final
     * boolean, while TimeStamp appears once.
     */
    ArrayList<SortItem> createSortFields() {
        ArrayList<SortItem> list = new ArrayList<>();
        list.add(new SortItem(R.drawable.ic_action_date, "TimeStamp", getString(R.string.field_timestamp), false));
        list.add(new SortItem(R.drawable.ic_action_part, "ProductId", getString(R.string.field_product_id), true));
        list.add(new SortItem(R.drawable.ic_action_part, "ProductId", getString(R.string.field_product_id), false));
        list.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), true));
        list.add(new SortItem(R.drawable.ic_action_labels, "Name", getString(R.string.field_name), false));
        return list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_brickset_list_simple, null);
        return view;
    }

    @Override
    public Loader<List<ProductInfo>> onCreateLoader(int id, Bundle args) {
        Log.i(TAG, "onCreateLoader");
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BrickSetLoader loader = new BrickSetLoader(getActivity(), queryMode, queryData, currentTheme, findText, getOrderByString(), 0, -1);
            return loader;
        }

        return null;
    }

    /**
     * Builds the sort text from orderByField and orderAsc. An empty field falls back to TimeStamp
     * descending, and Name is replaced by LString.ExtendFieldName("Name"). With the defaults,
     * TimeStamp and orderAsc false, the result is "TimeStamp COLLATE LOCALIZED DESC"; ascending
     * order gets a trailing space instead of DESC.
     */
    private String getOrderByString() {
        String result = orderByField;
        if (TextUtils.isEmpty(result)) {
            result = "TimeStamp";
            orderAsc = false;
        }

        if (orderByField.equals("Name")) {
            result = LString.ExtendFieldName("Name");
        }

        if (orderAsc) {
            result += " COLLATE LOCALIZED ";
        } else {
            result += " COLLATE LOCALIZED DESC";
        }

        return result;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Activity activity = getActivity();
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = getResources().getDisplayMetrics().density;
        float dpWidth = outMetrics.widthPixels / density;
        // Columns are sized in dp. For example, a 1080 px wide screen at density 3 is 360 dp,
        // giving one column, while 2560 px at density 2 is 1280 dp, giving four.
        int columnWidth = 300;
        // at least one column, even on windows narrower than a column
        int columnCount = Math.max(1, (int) (dpWidth / columnWidth));

        mRecyclerView = finder.find(R.id.rv_list);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), columnCount));

        mAdapter = new BrickSetAdapter(null);
        mRecyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener(((adapter, view1, position) -> {
            ProductInfo item = (ProductInfo)adapter.getItem(position);
            Log.i(TAG, "Brick Set Number: " + item.getNumber());
            final Intent intent = new Intent();
            intent.setClass(activity, ProductInfoActivity.class);
            intent.putExtra("number", item.getNumber());
            // The set number is the only extra that ProductInfoActivity receives, and the launch
            // uses RequestCodes.PRODUCT_VIEW_INFO as its request code.
            startActivityForResult(intent, RequestCodes.PRODUCT_VIEW_INFO);
        }));

        // The empty view is built in code, filled to its parent and centered, then handed to the
        // adapter as its empty view.
        tvEmpty = new TextView(getActivity());
        tvEmpty.setGravity(Gravity.CENTER);
        tvEmpty.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        tvEmpty.setText(R.string.no_bricksets);
        mAdapter.setEmptyView(tvEmpty);

        // Search mode starts no load here, since its query needs search text. The other modes load
        // as soon as the view exists.
        if (queryMode != MODE_SEARCH) {
            refreshData();
        }
    }

    @Override
    public void refreshData() {
        Log.i(TAG, "refreshData()");
        // restartLoader drops any earlier loader with id 0 and creates a new one through
        // onCreateLoader. A changed mode, theme, text or sort therefore takes effect on each call.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoadFinished(Loader<List<ProductInfo>> loader, List<ProductInfo> items) {
        // A null result comes from an unknown mode or from empty search or model input, and it
        // leaves the adapter and caption unchanged.
        if (items != null) {
            Log.i(TAG, String.format("query result: %d", items.size()));
            mAdapter.setList(items);
            if (mTabCaptionUpdater != null) {
                // For example, 12 sets give the tab_brickset string followed by "(12)", with no
                // space between them.
                String title = getString(R.string.tab_brickset) + String.format("(%d)", items.size());
                mTabCaptionUpdater.updateCaption(this, title);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<ProductInfo>> loader) {
    }

    /**
     * Static, so it holds no reference to the fragment. All its query inputs are fixed when it is
     * constructed.
     */
    public static class BrickSetLoader extends AsyncLoader<List<ProductInfo>> {
        static final String TAG = "BrickSetLoader";
        int queryMode;
        String queryData;
        String findText;
        String themeCode;
        String orderBy;
        int start;
        /**
         * start and limit go straight to ProductDB.queryAll. The fragment always creates the
         * loader with 0 and -1.
         */
        int limit;

        public BrickSetLoader(Context context, int queryMode, String queryData, String themeCode, String findText
                , String orderBy, int start, int limit) {
            super(context);
            Log.i(TAG, "BrickSetLoader created!");
            this.queryMode = queryMode;
            this.queryData = queryData;
            this.findText = findText;
            this.themeCode = themeCode;
            this.orderBy = orderBy;
            this.start = start;
            this.limit = limit;
            Log.i(TAG, String.format("BrickSetLoader created. start: %d, limit: %d", start, limit));
        }

        @Override
        public List<ProductInfo> loadInBackground() {
            Log.i(TAG, String.format("BrickSetLoader.loadInBackground. start: %d, limit: %d", start, limit));
            switch (queryMode) {
                case MODE_LIST: {
                    // A theme filter applies only when a real theme code is set. An empty code or
                    // ALL_THEME queries with no selection at all.
                    if (!TextUtils.isEmpty(themeCode) && !themeCode.equals(ALL_THEME)) {
                        return ProductDB.queryAll(getContext()
                                , "Theme = ?"
                                , new String[]{themeCode}
                                , orderBy
                                , start, limit);
                    }
                    return ProductDB.queryAll(getContext(), null, null, orderBy, start, limit);
                }

                case MODE_SEARCH: {
                    if (!TextUtils.isEmpty(findText)) {
                        // Wrapping the text in % makes LIKE a substring match, so "castle" becomes
                        // "%castle%". That value is bound to both placeholders, one for the set
                        // number and one for the extended name column.
                        String text = "%" + findText + "%";
                        String selection = "SetNumber LIKE ? OR " + LString.ExtendFieldName("Name") + " LIKE ?";

                        return ProductDB.queryAll(getContext(), selection
                                , new String[]{text, text}
                                , orderBy, start, limit);
                    }
                    break;
                }

                case MODE_MODEL: {
                    Log.i(TAG, "MODE_MODEL, productId: " + queryData);
                    if (!TextUtils.isEmpty(queryData)) {
                        List<ProductInfo> result = new ArrayList<>();
                        try {
                            // queryData is read as a numeric model id. A non-numeric value throws
                            // here before any lookup, so the result stays an empty list rather
                            // than null.
                            int modelId = Integer.parseInt(queryData);
                            List<ProductModel> models = ProductModelDB.queryAll(getContext(), modelId);
                            for (ProductModel item : models) {
                                Log.i(TAG, "Match: " + item.getSetNumber());
                                // Each linked set number is looked up in ProductDB. Numbers with
                                // no matching set are logged and skipped, so the result can be
                                // shorter than models.
                                ProductInfo brickset = ProductDB.queryInfo(getContext(), item.getSetNumber());
                                if (brickset != null) {
                                    result.add(brickset);
                                } else {
                                    Log.i(TAG, "NOT FOUND Brickset: " + item.getSetNumber());
                                }
                            }
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return result;
                    }
                    break;
                }

                case MODE_FAVORITE: {
                    return FavoriteManager.queryFavoriteProducts(getContext());
                }
            }
            // Reached for empty search text, empty model data or a mode that no case matches.
            return null;
        }
    }

    /**
     * An inner, non-static class, so onReceive can call the enclosing fragment's refreshData
     * directly.
     */
    public class FavoriteChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "FavoriteChangedReceiver received.");
            refreshData();
        }
    }
}
