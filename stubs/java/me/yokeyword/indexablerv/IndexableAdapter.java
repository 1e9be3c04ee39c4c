// Stand-in for IndexableRecyclerView (me.yokeyword:indexablerecyclerview, not served by any registry
// here): only the members this app calls.
package me.yokeyword.indexablerv;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the items of an IndexableLayout and the views of its group titles and items.
 */
public abstract class IndexableAdapter<T extends IndexableEntity> {

    /**
     * Told when an item row is tapped.
     */
    public interface OnItemContentClickListener<T> {
        /**
         * The item entity was tapped; originalPosition is its index in the list given to
         * setDatas, currentPosition its row in the shown list.
         */
        void onItemClick(View v, int originalPosition, int currentPosition, T entity);
    }

    private List<T> mDatas = new ArrayList<>();
    private OnItemContentClickListener<T> mContentClickListener;
    private IndexableLayout mLayout;

    /** Creates the view holder of a group title row. */
    public abstract RecyclerView.ViewHolder onCreateTitleViewHolder(ViewGroup parent);

    /** Creates the view holder of an item row. */
    public abstract RecyclerView.ViewHolder onCreateContentViewHolder(ViewGroup parent);

    /** Shows a group's index title in its row. */
    public abstract void onBindTitleViewHolder(RecyclerView.ViewHolder holder, String indexTitle);

    /** Shows an item in its row. */
    public abstract void onBindContentViewHolder(RecyclerView.ViewHolder holder, T entity);

    /**
     * Sets the items and redraws the layout showing them.
     */
    public void setDatas(List<T> datas) {
        mDatas = new ArrayList<>(datas);
        if (mLayout != null) {
            mLayout.reload();
        }
    }

    /**
     * Sets the listener told about item taps.
     */
    public void setOnItemContentClickListener(OnItemContentClickListener<T> listener) {
        mContentClickListener = listener;
    }

    List<T> getItems() {
        return mDatas;
    }

    OnItemContentClickListener<T> getOnItemContentClickListener() {
        return mContentClickListener;
    }

    void attach(IndexableLayout layout) {
        mLayout = layout;
    }
}
