/*
 * Keeps the local FavoriteDB table in step with the server's subscribe and unsubscribe commands
 * for items keyed by type and id. Type 1 is models, 2 products, 3 albums and 5 users. Each
 * Subscription row holds an update timestamp and a submit timestamp, and a row is unsynced while
 * its submit timestamp is older. Adding writes locally first and then posts; removing waits for
 * the server before deleting. After a successful sync of type 1 or 2, a broadcast tells listening
 * screens to reload.
 */
package com.melribex.brickguide.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.FavoriteDB;
import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ProductDB;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.ProductInfo;
import com.melribex.brickguide.entity.Subscription;
import com.melribex.brickguide.network.NetCmdHelper;
import com.melribex.brickguide.network.NetworkManager;
import com.melribex.brickguide.network.command.CmdFavSubscribe;
import com.melribex.brickguide.network.command.CmdFavUnsubscribe;

import java.util.ArrayList;
import java.util.List;

public class FavoriteManager {
    private final static String TAG = "FavoriteManager";

    public static void addFavorite(final Context context_, final int itemType, final int itemId, final long updateTimestamp, long submitTimestamp) {
        // The callbacks use the application context, which stays valid after the calling activity
        // is gone.
        final Context appContext = context_.getApplicationContext();
        final Subscription item = new Subscription();
        item.itemType = itemType;
        item.itemId = itemId;
        item.timestamp = updateTimestamp;
        item.updateTimestamp = updateTimestamp;
        item.submitTimestamp = submitTimestamp;
        // The row is stored before the network call, so isFavored is true at once, even if the
        // post later fails.
        FavoriteDB.insert(context_, item);

        // Posts only when the row is unsynced: update 1000 with submit 0 posts, while equal
        // timestamps skip the network call entirely.
        if (submitTimestamp < updateTimestamp) {
            CmdFavSubscribe.post(NetCmdHelper.getBasicParams(context_), itemType, itemId, new CmdFavSubscribe.OnPostDoneListener() {
                @Override
                public void onDone(long timestamp) {
                    // Storing the server's timestamp as submitTimestamp marks the row as synced
                    // for later comparisons.
                    item.submitTimestamp = timestamp;
                    FavoriteDB.update(appContext, item);
                    switch (itemType) {
                        case 1:
                            appContext.sendBroadcast(new Intent("com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_MODEL_CHANGED"));
                            break;
                        case 2:
                            appContext.sendBroadcast(new Intent("com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_PRODUCT_CHANGED"));
                            break;
                    }
                }

                @Override
                public void onFailed(int errorCode) {
                    // For -41 the row is marked synced without a server timestamp; for any other
                    // error it stays unsynced.
                    if (errorCode == -41) {
                        item.submitTimestamp = item.updateTimestamp;
                        FavoriteDB.update(appContext, item);
                    }
                }
            });
        }
    }

    public static void removeFavorite(final Context context, final int itemType, final int itemId, final Runnable onDoneListener) {
        final Context appContext = context.getApplicationContext();
        // Nothing is deleted locally until the server answers, so a failed request keeps the
        // favorite in place.
        CmdFavUnsubscribe.post(NetCmdHelper.getBasicParams(context), itemType, itemId,
                new CmdFavUnsubscribe.OnPostDoneListener() {
                    @Override
                    public void onDone() {
                        FavoriteDB.delete(appContext, itemType, itemId);
                        switch (itemType) {
                            case 1:
                                appContext.sendBroadcast(new Intent("com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_MODEL_CHANGED"));
                                Log.i(TAG, "onDone: sendBroadcast: LGConsts.BROADCAST_FAVORITE_MODEL_CHANGED");
                                break;
                            case 2:
                                appContext.sendBroadcast(new Intent("com.melribex.brickguide.ui.payment.BROADCAST_FAVORITE_PRODUCT_CHANGED"));
                                break;
                        }
                        if (onDoneListener != null)
                            onDoneListener.run();
                    }

                    @Override
                    public void onFailed(int errorCode) {
                        // -42: the item is already unsubscribed on the server
                        if (errorCode == -42) {
                            // This path deletes and runs the callback, but it sends no change
                            // broadcast.
                            FavoriteDB.delete(appContext, itemType, itemId);
                            if (onDoneListener != null)
                                onDoneListener.run();
                        } else {
                            // The error toast is posted to the UI thread and shown only when the
                            // caller passed an Activity; for other contexts the failure is silent.
                            if (context instanceof Activity)
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(appContext, NetworkManager.getErrorMessage(appContext, errorCode), Toast.LENGTH_LONG).show();
                                    }
                                });
                        }
                    }
                });
    }

    public static boolean isFavored(Context context, int itemType, int itemId) {
        // A favorite counts as present whenever a local row exists, whether or not it has reached
        // the server.
        return FavoriteDB.queryByItem(context, itemType, itemId) != null;
    }

    public static List<ModelInfo> queryFavoriteModels(Context context) {
        List<ModelInfo> models = new ArrayList<>();
        List<Subscription> list = FavoriteDB.queryByType(context, 1);
        Log.i(TAG, String.format("queryFavoriteModel: %d", list.size()));
        for (Subscription item : list) {
            // Favorites whose model is no longer in ModelDB are skipped, so the result can be
            // shorter than the favorite list.
            ModelInfo model = ModelDB.queryInfo(context, item.itemId);
            if (model == null)
                continue;
            models.add(model);
        }
        return models;
    }

    public static List<ProductInfo> queryFavoriteProducts(Context context) {
        List<ProductInfo> products = new ArrayList<>();
        List<Subscription> list = FavoriteDB.queryByType(context, 2);
        ProductInfo product;
        for (Subscription item : list) {
            product = ProductDB.queryInfo(context, item.itemId);
            if (product == null)
                continue;
            products.add(product);
        }
        return products;
    }

    public static List<Long> queryFavoriteUserIds(Context context) {
        List<Long> userIds = new ArrayList<>();
        List<Subscription> users = FavoriteDB.queryByType(context, 5);
        for (Subscription item : users) {
            // Ids are stored as int and widened to Long here.
            userIds.add(Long.valueOf(item.itemId));
        }
        return userIds;
    }

    public static String getItemTypeName(Context context, int itemType) {
        switch (itemType) {
            case 1:
                return context.getResources().getString(R.string.tab_models);
            case 2:
                return context.getResources().getString(R.string.tab_brickset);
            case 3:
                return context.getResources().getString(R.string.tab_album);
            case 5:
                // User favorites get a fixed literal instead of a string resource; unknown types
                // get an empty string.
                return "用户";
            default:
                return "";
        }
    }

    /**
     * Records a favorite that already exists on the server: all three timestamps match, so the row
     * counts as synced and nothing is posted. An existing row is left unchanged.
     */
    public static void updateFavorite(Context context, int itemType, int itemId, long timestamp) {
        if (isFavored(context, itemType, itemId))
            return;
        Subscription item = new Subscription();
        item.itemType = itemType;
        item.itemId = itemId;
        item.timestamp = timestamp;
        item.updateTimestamp = timestamp;
        item.submitTimestamp = timestamp;
        FavoriteDB.insert(context, item);
    }
}
