package com.melribex.brickguide.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

import java.util.List;

/**
 * Fragment showing a list of items that a loader (id 0) loads. A progress bar shows until the
 * first load ends; an empty list shows the empty text.
 *
 * @param <E> type of the items
 */
public abstract class ItemListFragment<E> extends DialogFragment
        implements LoaderManager.LoaderCallbacks<List<E>> {

    private ListView mListView;
    private TextView mEmptyView;
    private View mProgressBar;
    private SingleTypeAdapter<E> mAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_item_list, container, false);
    }

    /**
     * Looks up the list views and starts the loader.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = finder.find(android.R.id.list);
        mEmptyView = finder.find(android.R.id.empty);
        mProgressBar = finder.find(R.id.pb_loading);
        mListView.setOnItemClickListener(
                (parent, itemView, position, id) -> onListItemClick(mListView, itemView, position, id));
        if (mAdapter != null)
            mListView.setAdapter(mAdapter);
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onDestroyView() {
        mListView = null;
        mEmptyView = null;
        mProgressBar = null;
        super.onDestroyView();
    }

    /**
     * Creates the adapter that shows the loaded items.
     *
     * @param items loaded items
     * @return the adapter, or null when none can be made
     */
    protected abstract SingleTypeAdapter<E> createAdapter(List<E> items);

    /**
     * Gives the message to show for an error that occurred while loading.
     *
     * @param exception the error
     * @return string resource id, or 0 for none
     */
    protected abstract int getErrorMessage(Exception exception);

    /**
     * Shows the loaded items through a new adapter, or the empty text when there are none.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<List<E>> loader, List<E> items) {
        mAdapter = createAdapter(items);
        if (mListView == null)
            return;
        mListView.setAdapter(mAdapter);
        mProgressBar.setVisibility(View.GONE);
        boolean empty = items == null || items.isEmpty();
        mListView.setVisibility(empty ? View.GONE : View.VISIBLE);
        mEmptyView.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<E>> loader) {
    }

    /**
     * Gives the adapter of the list.
     *
     * @return the adapter, or null before the first load
     */
    public SingleTypeAdapter<E> getListAdapter() {
        return mAdapter;
    }

    /**
     * Sets the text shown when the list is empty.
     *
     * @param textRes string resource id
     */
    protected void setEmptyText(int textRes) {
        mEmptyView.setText(textRes);
    }

    /**
     * Called when an item of the list is tapped. Does nothing by default.
     *
     * @param l the list
     * @param v the item's view
     * @param position the item's position
     * @param id the item's id
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
    }
}
