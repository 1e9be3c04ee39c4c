/*
 * Lists recent search history entries of one search type, loading them off the main thread through
 * a loader that queries SearchHistoryDB with the current type and limit. Arguments read in
 * onCreate set the type and limit before the loader is created, and reloadData restarts the loader
 * to query again. A tapped entry is passed first to SearchHistoryDB.update and then to the
 * registered SearchHistoryListener, if any.
 */
package com.melribex.brickguide.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.SearchHistoryDB;
import com.melribex.brickguide.entity.SearchHistory;
import com.melribex.brickguide.ui.base.AsyncLoader;
import com.melribex.brickguide.ui.base.ItemListFragment;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

import java.util.List;

public class SearchHistoryFragment extends ItemListFragment<SearchHistory> {
    public static final String SEARCH_TYPE = "search_type";
    public static final String SEARCH_LIMIT = "search_limit";
    /**
     * Kept only when the fragment has no arguments bundle at all.
     */
    public static final int LIMIT_DEFAULT = 10;

    public void reloadData() {
        // Restarting loader 0 replaces the previous load and calls onCreateLoader again, which
        // builds a loader from the current type and limit.
        getLoaderManager().restartLoader(0, null, this);
    }

    public interface SearchHistoryListener {
        void onSearchHistoryClick(SearchHistory history);
    }

    int searchType = SearchHistory.MODEL;
    int limit = LIMIT_DEFAULT;
    SearchHistoryListener searchHistoryListener = null;

    public SearchHistoryListener getSearchHistoryListener() {
        return searchHistoryListener;
    }

    public void setSearchHistoryListener(SearchHistoryListener searchHistoryListener) {
        this.searchHistoryListener = searchHistoryListener;
    }

    @Override
    public Loader<List<SearchHistory>> onCreateLoader(int id, Bundle args) {

        // Returning null when the activity is gone or finishing means no load runs.
        if (getActivity() == null || getActivity().isFinishing()) {
            return null;
        }
        // The loader receives copies of the type and limit, so later changes to the fields only
        // apply after reloadData.
        return new ItemLoader(getActivity(), searchType, limit);
    }

    public static class ItemLoader extends AsyncLoader<List<SearchHistory>> {

        int searchType;
        int limit;

        public ItemLoader(Context context, int searchType, int limit) {
            super(context);

            this.searchType = searchType;
            this.limit = limit;
        }

        @Override
        public List<SearchHistory> loadInBackground() {

            return SearchHistoryDB.queryRecent(getContext(), searchType, limit);
        }
    }

    @Override
    protected SingleTypeAdapter<SearchHistory> createAdapter(List<SearchHistory> items) {

        // With no activity, no adapter is built and null is returned to the base class.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        ItemAdapter adapter = new ItemAdapter(activity);
        adapter.setItems(items);

        return adapter;
    }


    @Override
    protected int getErrorMessage(Exception exception) {
        return 0;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both keys are read whenever arguments exist. Bundle.getInt returns 0 for a missing key,
        // so a bundle holding only the type sets the limit to 0 rather than LIMIT_DEFAULT.
        Bundle bundle = getArguments();
        if (bundle != null) {
            searchType = bundle.getInt(SEARCH_TYPE);
            limit = bundle.getInt(SEARCH_LIMIT);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // The adapter item at the clicked position is the SearchHistory entry shown in that row.
        SearchHistory history = (SearchHistory) getListAdapter().getItem(position);

        // update SearchHistoryDB
        SearchHistoryDB.update(getActivity(), history);

        // notify caller
        if (searchHistoryListener != null) {
            searchHistoryListener.onSearchHistoryClick(history);
        }
    }

    public class ItemAdapter extends SingleTypeAdapter<SearchHistory> {

        public ItemAdapter(Activity activity) {
            super(activity, R.layout.item_search_history);
        }

        @Override
        protected int[] getChildViewIds() {
            return new int[]{
                    R.id.tv_search_text
            };
        }

        @Override
        protected void update(int position, SearchHistory history) {

            // Child index 0 refers to tv_search_text, the only id listed in getChildViewIds.
            setText(0, history.getText());
        }
    }
}
