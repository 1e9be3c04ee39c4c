/*
 * Keeps the app's local SQLite tables in step with the server by posting list queries and writing
 * each returned page into the matching table. The static refresh compares each server-reported
 * timestamp with the newest stored one and starts only the queries whose data is newer, then
 * always asks for model, product and comment dynamic data. Each done listener writes its page
 * inside one transaction on the LegoDBHelper database and, when the page reports hasMore, posts
 * the next page number with the page's timestamp, so a chain of pages continues until hasMore is
 * false. Product and model paging also keep a pending-query counter and broadcast intents so
 * screens can show progress and reload. Every method shares one instance and the application
 * context held in mContext, which the listeners need set before any response arrives.
 */
package com.melribex.brickguide.network;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.melribex.brickguide.db.BannerDB;
import com.melribex.brickguide.db.BrickDB;
import com.melribex.brickguide.db.CategoryDB;
import com.melribex.brickguide.db.DesignIdMapDB;
import com.melribex.brickguide.db.DynamicDataDB;
import com.melribex.brickguide.db.LegoDBHelper;
import com.melribex.brickguide.db.MedalDB;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ModelDynamicDataDB;
import com.melribex.brickguide.db.PartIdMapDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.db.ProductDynamicDataDB;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.db.SimilarColorDB;
import com.melribex.brickguide.db.ThemeDB;
import com.melribex.brickguide.db.UserMedalDB;
import com.melribex.brickguide.entity.Album;
import com.melribex.brickguide.entity.Banner;
import com.melribex.brickguide.entity.Brick;
import com.melribex.brickguide.entity.Category;
import com.melribex.brickguide.entity.DesignIdMap;
import com.melribex.brickguide.entity.DynamicData;
import com.melribex.brickguide.entity.LGUser;
import com.melribex.brickguide.entity.LegoTheme;
import com.melribex.brickguide.entity.Medal;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.PartIdMap;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.entity.ProductModel;
import com.melribex.brickguide.entity.SimilarColor;
import com.melribex.brickguide.entity.SimpleUser;
import com.melribex.brickguide.imageloader.BGImageLoader;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.manager.UserManager;
import com.melribex.brickguide.network.command.CmdBannerQuery;
import com.melribex.brickguide.network.command.CmdCategoryQueryList;
import com.melribex.brickguide.network.command.CmdCommentQueryDynamic;
import com.melribex.brickguide.network.command.CmdDesignIdMapQueryList;
import com.melribex.brickguide.network.command.CmdFavQueryAlbum;
import com.melribex.brickguide.network.command.CmdMedalQueryList;
import com.melribex.brickguide.network.command.CmdModelQueryDynamic;
import com.melribex.brickguide.network.command.CmdModelQueryList;
import com.melribex.brickguide.network.command.CmdPartIdMapQueryList;
import com.melribex.brickguide.network.command.CmdPartQueryList;
import com.melribex.brickguide.network.command.CmdProductQueryDynamic;
import com.melribex.brickguide.network.command.CmdProductQueryList;
import com.melribex.brickguide.network.command.CmdProductQueryModelList;
import com.melribex.brickguide.network.command.CmdQuerySystem;
import com.melribex.brickguide.network.command.CmdSimilarColorQueryList;
import com.melribex.brickguide.network.command.CmdThemeQueryList;
import com.melribex.brickguide.network.command.CmdUserQuery;
import com.melribex.brickguide.network.command.CmdUserQueryMedal;

import java.util.List;

/**
 * Single shared refresher; instances come only from getInstance, and every refresh method first
 * stores the caller's application context before posting.
 */
public class DataRefresher implements DataFields {
    public static final String TAG = "DataRefresher";

    /**
     * Broadcast with no extras, sent when the model counter goes from 0 to 1 and again when it
     * falls back to 0, so a receiver must read isModelRefreshing() to tell a start from an end.
     */
    public static final String ACTION_MODEL_REFRESHING = "com.melribex.brickguide.network.DataRefresher.ACTION_MODEL_REFRESHING";
    public static final String ACTION_PRODUCT_REFRESHING = "com.melribex.brickguide.network.DataRefresher.ACTION_PRODUCT_REFRESHING";

    /**
     * Sent after each stored model page, carrying the extras record_updated, timestamp, page,
     * total and has_more.
     */
    public static final String ACTION_MODEL_UPDATED = "com.melribex.brickguide.network.DataRefresher.MODEL_UPDATED";
    public static final String ACTION_PRODUCT_UPDATED = "com.melribex.brickguide.network.DataRefresher.PRODUCT_UPDATED";
    /**
     * Sent only when refreshBanner actually wrote at least one changed banner row.
     */
    public static final String ACTION_BANNER_UPDATED = "com.melribex.brickguide.network.DataRefresher.ACTION_BANNER_UPDATED";

    public static final String DATA = "data";

    /**
     * Application context used by all the listeners; refreshCommentDynamic and the broadcast
     * helpers skip their work while it is null, so a refresh method taking a context must have run
     * first.
     */
    private Context mContext = null;

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DataRefresher _instance = null;

    // number of page queries still pending; > 0 while refreshing
    private int modelRefreshSignal = 0;
    /**
     * Same rule as modelRefreshSignal, for product pages; it is also the guard that keeps
     * refreshProducts from starting a second chain.
     */
    private int productRefreshSignal = 0;

    private DataRefresher() {
    }

    /**
     * Lazily creates the singleton on first use; later calls return that same object.
     */
    public static DataRefresher getInstance() {
        if (_instance == null) {
            _instance = new DataRefresher();
        }
        return _instance;
    }

    /**
     * Broadcasts only on the step from 0 to 1. Because the done listener decrements before it
     * posts the next page, a multi-page run goes 1, 0, 1 between pages, so each page boundary
     * sends two REFRESHING broadcasts.
     */
    private void incModelRefreshSignal() {
        modelRefreshSignal++;
        if (modelRefreshSignal == 1) {
            Intent intent = new Intent(ACTION_MODEL_REFRESHING);
            if (mContext != null) {
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Clamps the counter at 0, so an extra decrement cannot make it negative, and broadcasts
     * whenever the count ends at 0.
     */
    private void decModelRefreshSignal() {
        modelRefreshSignal--;
        if (modelRefreshSignal <= 0) {
            modelRefreshSignal = 0;
            Intent intent = new Intent(ACTION_MODEL_REFRESHING);
            if (mContext != null) {
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Product counterpart of incModelRefreshSignal: broadcasts only when the count goes from 0 to
     * 1.
     */
    private void incProductRefreshSignal() {
        productRefreshSignal++;
        if (productRefreshSignal == 1) {
            Intent intent = new Intent(ACTION_PRODUCT_REFRESHING);
            if (mContext != null) {
                mContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * Broadcasts only when the count lands exactly on 0; unlike the model counter it is not
     * clamped.
     */
    private void decProductRefreshSignal() {
        productRefreshSignal--;
        if (productRefreshSignal == 0) {
            Intent intent = new Intent(ACTION_PRODUCT_REFRESHING);
            if (mContext != null) {
                mContext.sendBroadcast(intent);
            }
        }
    }

    public int getModelRefreshSignal() {
        return modelRefreshSignal;
    }

    public int getProductRefreshSignal() {
        return productRefreshSignal;
    }

    /**
     * True while any model page query is outstanding; static so broadcast receivers can check the
     * state without holding the instance.
     */
    public static boolean isModelRefreshing() {
        return getInstance().getModelRefreshSignal() > 0;
    }

    public static boolean isProductRefreshing() {
        return getInstance().getProductRefreshSignal() > 0;
    }

    /**
     * Stores the application context rather than the caller's, so the long-lived singleton does
     * not keep an Activity alive; context must be non-null, which the callers check.
     */
    public void setContext(Context context) {
        mContext = context.getApplicationContext();
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Starts comment dynamic paging at page 0 from the newest timestamp already stored in
     * DynamicDataDB; it does nothing until some earlier call has set mContext.
     */
    public void refreshCommentDynamic() {
        if (mContext == null) {
            return;
        }
        long timestamp = DynamicDataDB.getMaxTimestamp(mContext);
        CmdCommentQueryDynamic.post(NetCmdHelper.getBasicParams(mContext), timestamp, 0, getOnPoseDoneListener());
    }

    /**
     * Returns a fresh listener for each page. onDone stores every item and posts the following
     * page with a new listener; onFailed does nothing, so a failed page simply ends the chain.
     */
    private CmdCommentQueryDynamic.OnPostDoneListener getOnPoseDoneListener() {
        return new CmdCommentQueryDynamic.OnPostDoneListener() {
            @Override
            public void onDone(ResponsePageList<DynamicData> result) {
                // A missing payload or list ends paging without writing anything.
                if (result.data == null || result.data.list == null) {
                    return;
                }

                for (DynamicData dynamicData : result.data.list) {
                    DynamicDataDB.update(mContext, dynamicData);
                }
                // The next request reuses the timestamp the server returned and advances the page,
                // e.g. a response with page 2 and hasMore leads to a post for page 3.
                if (result.data.hasMore) {
                    CmdCommentQueryDynamic.post(NetCmdHelper.getBasicParams(mContext),
                            result.data.timestamp, result.data.page + 1, getOnPoseDoneListener());
                }
            }

            @Override
            public void onFailed(int errorCode) {
            }
        };
    }

    /**
     * Stores the context even when a chain is already running; a counter above 0 then returns
     * without posting, so only one product chain runs at a time. A new chain starts at page 0 with
     * the newest stored product timestamp.
     */
    public void refreshProducts(Context context) {
        if (context == null) {
            return;
        }

        setContext(context);

        if (productRefreshSignal > 0) {
            return;
        }

        long timestamp = ProductDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query product list: timestamp: %d, page: %d", timestamp, 0));
        CmdProductQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, 0, mQueryProductListDownListener, onQueryProductListFailedListener);
        // Counted after the post; the done or failed listener makes the matching decrement.
        incProductRefreshSignal();
    }

    /**
     * Same flow as refreshProducts, for models: one chain at a time, starting at page 0 from the
     * newest stored model timestamp.
     */
    public void refreshModels(Context context) {
        if (context == null) {
            return;
        }

        setContext(context);

        if (modelRefreshSignal > 0) {
            return;
        }

        long timestamp = ModelDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query model list: timestamp: %d, page: %d", timestamp, 0));
        CmdModelQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, 0, mQueryModelListDoneListener, onQueryModelListFailedListener);
        incModelRefreshSignal();
    }

    /**
     * Has no pending counter, so repeated calls can run overlapping part chains; paging continues
     * in mQueryPartListDoneListener.
     */
    public void refreshParts(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = BrickDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query part list: timestamp: %d, page: %d", timestamp, 0));
        CmdPartQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, 0, mQueryPartListDoneListener, mQueryListFailedListener);
    }

    /**
     * Always requests from timestamp 0 rather than the stored maximum, so each run asks for the
     * whole design-id map from the first page.
     */
    public void refreshDesignIdMaps(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = 0;
        Log.i(TAG, String.format("Query DesignIdMap list: timestamp: %d, page: %d", timestamp, 0));
        CmdDesignIdMapQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, 0, mQueryDesignIdMapListDownListener, mQueryListFailedListener);
    }

    /**
     * Starts part-id map paging from the newest stored timestamp; later pages are posted by
     * mQueryPartIdMapListDownListener.
     */
    public void refreshPartIdMaps(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = PartIdMapDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query PartIdMap list: timestamp: %d, page: %d", timestamp, 0));
        CmdPartIdMapQueryList.post(NetCmdHelper.getBasicParams(mContext), timestamp, 0, mQueryPartIdMapListDownListener, mQueryListFailedListener);
    }

    /**
     * Single-request refresh: this callback never looks at hasMore, so only the rows in the first
     * response are stored; rows whose color is not positive are skipped.
     */
    public void refreshSimilarColors(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = SimilarColorDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query SimilarColor list: timestamp: %d, page: %d" +
                "", timestamp, 0));
        CmdSimilarColorQueryList.post(NetCmdHelper.getBasicParams(mContext), timestamp, 0, data -> {
            // The per-row updates run inside one transaction on the helper's writable database;
            // setTransactionSuccessful before endTransaction commits, while an exception skips it
            // and the finally block ends the transaction without committing.
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            try {
                Log.i(TAG, String.format("data.list : %d", data.list == null ? 0 : data.list.size()));
                long count = 0;
                if (data.list != null) {
                    for (SimilarColor similarColor : data.list) {
                        if (similarColor.getColor() > 0) {
                            count += SimilarColorDB.update(mContext, similarColor);
                        }
                    }
                }
                db.setTransactionSuccessful();
                Log.i(TAG, String.format("SimilarColor updated %d", count));
            } finally {
                db.endTransaction();
            }
        }, mQueryListFailedListener);
    }

    public void refreshThemes(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = 0;
        Log.i(TAG, String.format("Query theme list: timestamp: %d, page: %d", timestamp, 0));
        // Requests themes from timestamp 0 with page -1 in one call; themes with an empty
        // name_zh_cn are not stored, and no further pages are requested.
        CmdThemeQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, -1, data -> {
            Log.i(TAG, "mQueryThemeListDoneListener: ");
            SQLiteDatabase db = OpenHelperManager.getHelper(context, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            try {
                Log.i(TAG, String.format("data.list : %d", data.list == null ? 0 : data.list.size()));
                long count = 0;
                if (data.list != null) {
                    for (LegoTheme theme : data.list) {
                        if (!TextUtils.isEmpty(theme.name_zh_cn)) {
                            count += ThemeDB.update(context, theme);
                        }
                    }
                }
                db.setTransactionSuccessful();
                Log.i(TAG, String.format("Themes updated %d", count));
            } finally {
                db.endTransaction();
            }
        }, mQueryListFailedListener);
    }

    /**
     * Requests categories newer than the stored maximum in one call; a null payload or list writes
     * nothing, and categories with an empty code are skipped.
     */
    public void refreshCategories(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = CategoryDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query category list: timestamp: %d, page: %d", timestamp, 0));
        CmdCategoryQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, 0, data -> {
            if (data == null || data.list == null) return;
            Log.i(TAG, String.format("refreshCategories: %d", data.list.size()));
            SQLiteDatabase db = OpenHelperManager.getHelper(context, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            try {
                int count = 0;
                for (Category c : data.list) {
                    if (!TextUtils.isEmpty(c.getCode())) {
                        count += CategoryDB.update(context, c);
                    }
                }
                db.setTransactionSuccessful();
                Log.i(TAG, String.format("Category updated %d", count));
            } finally {
                db.endTransaction();
            }
        }, mQueryListFailedListener);
    }

    /**
     * The stored maximum is only logged; the request itself always uses timestamp 0, so every call
     * fetches the full product-model list. Entries with an empty set number are skipped, and
     * hasMore is not followed.
     */
    public void refreshProductModels(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        Log.i(TAG, String.format("Query product models list: timestamp: %d, page: %d", ProductModelDB.getMaxTimestamp(getContext()), 0));
        CmdProductQueryModelList.post(NetCmdHelper.getBasicParams(context), 0L, 0, data -> {
            if (data == null || data.list == null) return;
            Log.i(TAG, String.format("refreshProductModels: %d, timestamp: %d", data.list.size(), data.timestamp));
            SQLiteDatabase db = OpenHelperManager.getHelper(context, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            try {
                int count = 0;
                for (ProductModel c : data.list) {
                    if (!c.getSetNumber().isEmpty()) {
                        count += ProductModelDB.update(context, c);
                    }
                }
                db.setTransactionSuccessful();
                Log.i(TAG, String.format("Category updated %d", count));
            } finally {
                db.endTransaction();
            }
        }, mQueryListFailedListener);
    }

    /**
     * Sends three independent requests for the stored user id. The profile is saved through
     * UserManager, each favorite album is passed to FavoriteManager with type 3 and its timestamp,
     * and the medal list replaces the user's medals through UserMedalDB.updateAll.
     */
    public void refreshUserInfo(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        LGUser user = LGUser.loadUserInfo(getContext());
        CmdUserQuery.post(NetCmdHelper.getBasicParams(mContext), user.getUserId(), new CmdUserQuery.OnPostDoneListener() {
            @Override
            public void onDone(SimpleUser u) {
                UserManager.saveUserInfo(mContext, u);
            }

            @Override
            public void onFailed(int errorCode) {
                // Only a profile failure reaches the shared failure logger, with an empty message;
                // album and medal failures are ignored.
                mQueryListFailedListener.onFailed(errorCode, "");
            }
        });
        CmdFavQueryAlbum.post(NetCmdHelper.getBasicParams(mContext), user.getUserId(), new CmdFavQueryAlbum.OnPostDoneListener() {
            @Override
            public void onDone(List<Album> data) {
                for (Album album : data) {
                    FavoriteManager.updateFavorite(mContext, 3, album.id, album.timestamp);
                }
            }

            @Override
            public void onFailed(int errorCode) {
            }
        });
        CmdUserQueryMedal.post(NetCmdHelper.getBasicParams(mContext), user.userId, list -> UserMedalDB.updateAll(mContext, list), (ret, msg) -> {
        });
    }

    /**
     * One request for model dynamic data newer than the stored maximum; items with a non-positive
     * id are skipped, and the count is logged after the transaction ends.
     */
    public void refreshModelQueryDynamic(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = ModelDynamicDataDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query model dynamic list: timestamp: %d, page: %d", timestamp, 0));
        CmdModelQueryDynamic.post(NetCmdHelper.getBasicParams(context), timestamp, list -> {
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            try {
                for (DynamicData d : list) {
                    if (d.getId() > 0) {
                        count += ModelDynamicDataDB.update(mContext, d);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.i(TAG, String.format("ModelDynamicData updated %d", count));
        }, mQueryListFailedListener);
    }

    /**
     * Product counterpart of refreshModelQueryDynamic, reading and writing ProductDynamicDataDB.
     */
    public void refreshProductQueryDynamic(Context context) {
        if (context == null) {
            return;
        }
        setContext(context);
        long timestamp = ProductDynamicDataDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query product dynamic list: timestamp: %d, page: %d", timestamp, 0));
        CmdProductQueryDynamic.post(NetCmdHelper.getBasicParams(context), timestamp, list -> {
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            try {
                for (DynamicData d : list) {
                    if (d.getId() > 0) {
                        count += ProductDynamicDataDB.update(mContext, d);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.i(TAG, String.format("ProductDynamicData updated %d", count));
        }, mQueryListFailedListener);
    }

    /**
     * Static entry point fed by the system timestamps. Each table is refreshed only when the
     * server value is strictly greater than the newest stored one: with part 1200 and a stored
     * maximum of 1000 it calls refreshParts, while 1000 or less skips it. Products and models are
     * not started here.
     */
    public static void refresh(Context context, CmdQuerySystem.Timestamps timestamps) {
        if (context == null) {
            return;
        }

        // Sets the shared context first, because every following step, including
        // refreshCommentDynamic, reads it back through getContext or mContext.
        DataRefresher.getInstance().setContext(context);

        long part_new = timestamps.part;
        long part_now = BrickDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("Part timestamp latest: %d, current: %d", part_new, part_now));
        if (part_new > part_now) {
            DataRefresher.getInstance().refreshParts(DataRefresher.getInstance().getContext());
        }

        long design_id_map_new = timestamps.design_id_map;
        long design_id_map_now = DesignIdMapDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("Design_id_map timestamp latest: %d, current: %d", design_id_map_new, design_id_map_now));
        // The comparison uses the stored maximum, but refreshDesignIdMaps itself then requests
        // from timestamp 0.
        if (design_id_map_new > design_id_map_now) {
            DataRefresher.getInstance().refreshDesignIdMaps(DataRefresher.getInstance().getContext());
        }

        long part_id_map_new = timestamps.part_id_map;
        long part_id_map_now = PartIdMapDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("part_id_map timestamp latest: %d, current: %d", part_id_map_new, part_id_map_now));
        if (part_id_map_new > part_id_map_now) {
            DataRefresher.getInstance().refreshPartIdMaps(DataRefresher.getInstance().getContext());
        }

        long color_map_new = timestamps.color_map;
        long color_map_now = SimilarColorDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("color_map timestamp latest: %d, current: %d", color_map_new, color_map_now));
        if (color_map_new > color_map_now) {
            DataRefresher.getInstance().refreshSimilarColors(DataRefresher.getInstance().getContext());
        }

        long theme_new = timestamps.theme;
        long theme_now = ThemeDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("theme timestamp latest: %d, current: %d", theme_new, theme_now));
        if (theme_new > theme_now) {
            DataRefresher.getInstance().refreshThemes(DataRefresher.getInstance().getContext());
        }

        long category_new = timestamps.category;
        long category_now = CategoryDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("category timestamp latest: %d, current: %d", category_new, category_now));
        if (category_new > category_now) {
            DataRefresher.getInstance().refreshCategories(DataRefresher.getInstance().getContext());
        }

        long product_model_new = timestamps.product_model;
        long product_model_now = ProductModelDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("product_model timestamp latest: %d, current: %d", product_model_new, product_model_now));
        if (product_model_new > product_model_now) {
            DataRefresher.getInstance().refreshProductModels(DataRefresher.getInstance().getContext());
        }

        long medal_new = timestamps.medal;
        long medal_now = MedalDB.getMaxTimestamp(DataRefresher.getInstance().getContext());
        Log.i(TAG, String.format("medal timestamp latest: %d, current: %d", medal_new, medal_now));
        if (medal_new > medal_now) {
            DataRefresher.getInstance().refreshMedals(DataRefresher.getInstance().getContext());
        }

        // Dynamic data is requested on every call with no timestamp check; each request starts
        // from its own table's newest stored timestamp.
        DataRefresher.getInstance().refreshModelQueryDynamic(DataRefresher.getInstance().getContext());
        DataRefresher.getInstance().refreshProductQueryDynamic(DataRefresher.getInstance().getContext());
        DataRefresher.getInstance().refreshCommentDynamic();
    }

    /**
     * Requests banners with the argument 1 and stores only those that differ from the row with the
     * same id. A banner with no stored row compares unequal to null and is written. This method
     * does not set mContext, so the update broadcast goes out only if an earlier call set it; no
     * failure listener is passed.
     */
    public void refreshBanner(Context context) {
        CmdBannerQuery.post(NetCmdHelper.getBasicParams(context), 1, data -> {
            Log.i(TAG, String.format("refreshBanner: data.size: %d", data.size()));
            int updated = 0;
            for (Banner b : data) {
                Banner banner = BannerDB.queryById(context, b.id);
                if (!b.equals(banner)) {
                    updated += BannerDB.update(context, b);
                }
            }
            Log.i(TAG, String.format("refreshBanner: updated: %d", updated));
            if (updated > 0) {
                Intent intent = new Intent(ACTION_BANNER_UPDATED);
                if (mContext != null) {
                    mContext.sendBroadcast(intent);
                }
            }
        }, null);
    }

    /**
     * Starts medal paging at page 0 from the newest stored medal timestamp;
     * mQueryMedalListDoneListener posts later pages.
     */
    public void refreshMedals(Context context) {
        if (context == null) {
            return;
        }

        setContext(context);

        long timestamp = MedalDB.getMaxTimestamp(getContext());
        Log.i(TAG, String.format("Query medal list: timestamp: %d, page: %d", timestamp, 0));
        CmdMedalQueryList.post(NetCmdHelper.getBasicParams(context), timestamp, 0, mQueryMedalListDoneListener, mQueryListFailedListener);
    }

    /**
     * Handles one product page. It decrements the counter before anything else, so a null payload
     * still balances the increment made when the page was posted.
     */
    private OnQueryDoneListener<ResponsePageList.Data<ProductInfo>> mQueryProductListDownListener = new OnQueryDoneListener<ResponsePageList.Data<ProductInfo>>() {
        @Override
        public void onDone(ResponsePageList.Data<ProductInfo> data) {
            decProductRefreshSignal();
            if (data == null) {
                Log.i(TAG, "mQueryProductListDownListener: data is null");
                return;
            }
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            try {
                if (data.list != null) {
                    for (ProductInfo p : data.list) {
                        // Products without a number are neither stored nor have their image cache
                        // cleared.
                        if (TextUtils.isEmpty(p.getNumber())) {
                            continue;
                        }
                        Log.i(TAG, String.format("update product: %s", p.toString()));
                        count += ProductDB.updateInfo(mContext, p, false);

                        // Clears the cached image for the updated product, so a fresh copy is
                        // loaded instead of the old cached one.
                        String path = UrlGenerator.downloadProductImage(p.getNumber());
                        BGImageLoader.clearCache(path);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Sent after the commit for every page, even when no record changed, so receivers get
            // the paging position through the extras.
            Intent intent = new Intent(ACTION_PRODUCT_UPDATED);
            intent.putExtra("record_updated", count);
            intent.putExtra("timestamp", data.timestamp);
            intent.putExtra("page", data.page);
            intent.putExtra("total", data.total);
            intent.putExtra("has_more", data.hasMore);
            mContext.sendBroadcast(intent);

            // Posts the next page and then increments, e.g. page 0 done: counter 1 to 0, post page
            // 1, counter 0 to 1, so the counter stays above 0 while the chain is alive.
            if (data.hasMore) {
                Log.i(TAG, String.format("Query product list: timestamp: %d, page: %d", data.timestamp, data.page + 1));
                CmdProductQueryList.post(NetCmdHelper.getBasicParams(mContext), data.timestamp, data.page + 1, mQueryProductListDownListener, onQueryProductListFailedListener);
                incProductRefreshSignal();
            }
        }
    };

    /**
     * A failed page decrements the counter, which ends the chain and lets refreshProducts start a
     * new one.
     */
    private OnPostFailedListener onQueryProductListFailedListener = (errorCode, response) -> {
        decProductRefreshSignal();
        Log.i(TAG, String.format("Query product list failed: [%d]%s", errorCode, response));
    };

    /**
     * Model counterpart of the product failure listener: decrementing ends the model chain and
     * lets refreshModels run again.
     */
    private OnPostFailedListener onQueryModelListFailedListener = (errorCode, response) -> {
        decModelRefreshSignal();
        Log.i(TAG, String.format("Query model list failed: [%d]%s", errorCode, response));
    };

    /**
     * Handles one model page like the product listener; models without a filename are skipped, and
     * each stored model has the cache cleared for its image URL.
     */
    private OnQueryDoneListener<ResponsePageList.Data<ModelInfo>> mQueryModelListDoneListener = new OnQueryDoneListener<ResponsePageList.Data<ModelInfo>>() {
        @Override
        public void onDone(ResponsePageList.Data<ModelInfo> data) {
            decModelRefreshSignal();
            if (data == null) {
                Log.i(TAG, "mQueryModelListDoneListener: data is null");
                return;
            }
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            try {
                if (data.list != null) {
                    Log.i(TAG, String.format("mQueryModelListDoneListener onDone: page: %d , count: %d", data.page, data.list.size()));
                    for (ModelInfo m : data.list) {
                        if (TextUtils.isEmpty(m.getFilename())) {
                            continue;
                        }
                        count += ModelDB.updateInfo(mContext, m, false);
                        String path = UrlGenerator.downloadModelImage(m);
                        BGImageLoader.clearCache(path);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            Intent intent = new Intent(ACTION_MODEL_UPDATED);
            intent.putExtra("record_updated", count);
            intent.putExtra("timestamp", data.timestamp);
            intent.putExtra("page", data.page);
            intent.putExtra("total", data.total);
            intent.putExtra("has_more", data.hasMore);
            mContext.sendBroadcast(intent);

            // Next model page uses the server timestamp and page + 1; the increment after the post
            // keeps isModelRefreshing true between pages.
            if (data.hasMore) {
                Log.i(TAG, String.format("Query model list: timestamp: %d, page: %d", data.timestamp, data.page + 1));
                CmdModelQueryList.post(NetCmdHelper.getBasicParams(mContext), data.timestamp, data.page + 1, mQueryModelListDoneListener, onQueryModelListFailedListener);
                incModelRefreshSignal();
            }
        }
    };

    /**
     * Stores one page of parts, skipping entries whose part id is not positive, then posts page +
     * 1 while hasMore is set.
     */
    private OnQueryDoneListener<ResponsePageList.Data<Brick>> mQueryPartListDoneListener = new OnQueryDoneListener<ResponsePageList.Data<Brick>>() {

        @Override
        public void onDone(ResponsePageList.Data<Brick> data) {
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            try {
                for (Brick brick : data.list) {
                    if (brick.getPartId() > 0) {
                        count += BrickDB.update(mContext, brick);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.i(TAG, String.format("Parts updated %d", count));

            if (data.hasMore) {
                Log.i(TAG, String.format("Query part list: timestamp: %d, page: %d", data.timestamp, 0));
                CmdPartQueryList.post(NetCmdHelper.getBasicParams(mContext), data.timestamp, data.page + 1, mQueryPartListDoneListener, mQueryListFailedListener);
            }
        }
    };

    /**
     * Stores design-id map rows with a positive design id; a null list writes nothing but still
     * lets hasMore continue the chain.
     */
    private OnQueryDoneListener<ResponsePageList.Data<DesignIdMap>> mQueryDesignIdMapListDownListener = new OnQueryDoneListener<ResponsePageList.Data<DesignIdMap>>() {

        @Override
        public void onDone(ResponsePageList.Data<DesignIdMap> data) {
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            try {
                Log.i(TAG, String.format("data.list : %d", data.list == null ? 0 : data.list.size()));
                long count = 0;
                if (data.list != null) {
                    for (DesignIdMap designIdMap : data.list) {
                        if (designIdMap.getDesignId() > 0) {
                            count += DesignIdMapDB.update(mContext, designIdMap);
                        }
                    }
                }
                db.setTransactionSuccessful();
                Log.i(TAG, String.format("DesignIdMap updated %d", count));
            } finally {
                db.endTransaction();
            }

            if (data.hasMore) {
                Log.i(TAG, String.format("Query DesignIdMap list: timestamp: %d, page: %d", data.timestamp, data.page + 1));
                CmdDesignIdMapQueryList.post(NetCmdHelper.getBasicParams(mContext), data.timestamp, data.page + 1, mQueryDesignIdMapListDownListener, mQueryListFailedListener);
            }
        }
    };

    /**
     * Stores part-id map rows with a positive part id and keeps paging with the server timestamp
     * while hasMore is set.
     */
    private OnQueryDoneListener<ResponsePageList.Data<PartIdMap>> mQueryPartIdMapListDownListener = new OnQueryDoneListener<ResponsePageList.Data<PartIdMap>>() {
        @Override
        public void onDone(ResponsePageList.Data<PartIdMap> data) {
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            try {
                Log.i(TAG, String.format("data.list : %d", data.list == null ? 0 : data.list.size()));
                long count = 0;
                if (data.list != null) {
                    for (PartIdMap partIdMap : data.list) {
                        if (partIdMap.getPartId() > 0) {
                            count += PartIdMapDB.update(mContext, partIdMap);
                        }
                    }
                }
                db.setTransactionSuccessful();
                Log.i(TAG, String.format("PartIdMap updated %d", count));
            } finally {
                db.endTransaction();
            }
            if (data.hasMore) {
                Log.i(TAG, String.format("Query PartIdMap list: timestamp: %d, page: %d", data.timestamp, data.page + 1));
                CmdPartIdMapQueryList.post(NetCmdHelper.getBasicParams(mContext), data.timestamp, data.page + 1, mQueryPartIdMapListDownListener, mQueryListFailedListener);
            }
        }
    };

    /**
     * Shared by the chains that keep no counter; it only logs, so a failed page stops that chain
     * and leaves the pages already written in place.
     */
    private OnPostFailedListener mQueryListFailedListener = (errorCode, result) -> {
        Log.i(TAG, String.format("Query list failed: [%d]%s", errorCode, result));
    };

    /**
     * Stores every medal on the page with no filtering, then posts page + 1 with the returned
     * timestamp while hasMore is set.
     */
    private OnQueryDoneListener<ResponsePageList.Data<Medal>> mQueryMedalListDoneListener = new OnQueryDoneListener<ResponsePageList.Data<Medal>>() {

        @Override
        public void onDone(ResponsePageList.Data<Medal> data) {
            SQLiteDatabase db = OpenHelperManager.getHelper(mContext, LegoDBHelper.class).getWritableDatabase();
            db.beginTransaction();
            int count = 0;
            try {
                for (Medal medal : data.list) {
                    count += MedalDB.update(mContext, medal);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Log.i(TAG, String.format("Medals updated %d", count));

            if (data.hasMore) {
                Log.i(TAG, String.format("Query medal list: timestamp: %d, page: %d", data.timestamp, 0));
                CmdMedalQueryList.post(NetCmdHelper.getBasicParams(mContext), data.timestamp, data.page + 1, mQueryMedalListDoneListener, mQueryListFailedListener);
            }
        }
    };
}
