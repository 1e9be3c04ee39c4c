/*
 * Loads a list of ModelInfo on a background thread, choosing the query by queryType. The choices
 * are a paged query of all models, the models linked to one product set, a paged name search, or
 * the favourites. All inputs are fixed at construction, so a new query needs a new loader. An
 * empty set id, empty search text or unknown mode yields null rather than an empty list.
 */
package com.melribex.brickguide.ui.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.melribex.brickguide.db.ModelDB;
import com.melribex.brickguide.db.ProductModelDB;
import com.melribex.brickguide.entity.LString;
import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.entity.ProductModel;
import com.melribex.brickguide.manager.FavoriteManager;
import com.melribex.brickguide.ui.base.AsyncLoader;

import java.util.ArrayList;
import java.util.List;

public class ModelLoader extends AsyncLoader<List<ModelInfo>> {

    public static final int MODE_LIST = 0;
    public static final int MODE_BRICKSET = 1;
    public static final int MODE_SEARCH = 2;
    public static final int MODE_FAVORITE = 3;

    int queryType = MODE_LIST;
    String queryData = "";
    String orderBy = null;
    String findText;
    int start;
    int limit;
    static final String TAG = "ModelLoader";

    /**
     * start and limit page only the MODE_LIST and MODE_SEARCH queries. queryData is read only by
     * MODE_BRICKSET, and findText only by MODE_SEARCH.
     */
    public ModelLoader(Context context, int queryType, String queryData, String findText, String orderBy, int start, int limit) {
        super(context);
        Log.i(TAG, String.format("ModelLoader created! queryData: %s, findText: %s", queryData, findText));
        this.queryType = queryType;
        this.queryData = queryData;
        this.orderBy = orderBy;
        this.findText = findText;
        this.start = start;
        this.limit = limit;
        Log.i(TAG, String.format("ModelLoader created. start: %d, limit: %d", start, limit));
    }

    @Override
    public List<ModelInfo> loadInBackground() {
        Log.i(TAG, "ModelLoader.loadInBackground");
        Log.i(TAG, String.format("queryType: %d, mQueryData: %s", queryType, queryData));
        switch (queryType) {
            case MODE_LIST: {
                return ModelDB.queryAll(getContext(), null, null, orderBy, start, limit);
            }
            // Resolves each ProductModel row for the set to its ModelInfo one at a time, skipping
            // ids with no model entry, so the result keeps the ProductModel order. A null context
            // returns an empty list. An empty id leaves the block and reaches the break, so null
            // is returned.
            case MODE_BRICKSET: {
                String strBricksetId = queryData;
                if (!TextUtils.isEmpty(strBricksetId)) {
                    List<ModelInfo> modelList = new ArrayList<>();

                    if (getContext() != null) {
                        List<ProductModel> pmList = ProductModelDB.queryAll(getContext(), strBricksetId);
                        for (ProductModel pm : pmList) {
                            ModelInfo modelInfo = ModelDB.queryInfo(getContext(), pm.getModelId());
                            if (modelInfo != null) {
                                modelList.add(modelInfo);
                            }
                        }
                    }

                    return modelList;
                }
            }
            break;
            case MODE_SEARCH: {
                if (!TextUtils.isEmpty(findText)) {
                    // Wraps the text in % wildcards for a substring match. The text goes in as a
                    // bound argument, so quotes need no escaping, but % or _ typed by the user
                    // still act as wildcards.
                    String searchArg = "%" + findText + "%";
                    return ModelDB.queryAll(getContext(), LString.ExtendFieldName("Name") + " LIKE ?", new String[]{searchArg}, orderBy, start, limit);
                }

                break;
            }
            case MODE_FAVORITE: {
                return FavoriteManager.queryFavoriteModels(getContext());
            }
        }
        return null;
    }

}
