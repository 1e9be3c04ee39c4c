package com.melribex.brickguide.ui.base.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Array adapter to display a fixed set of views for each element.
 *
 * @param <V> class of the items
 */
public abstract class SingleTypeAdapter<V> extends TypeAdapter {
    private static final Object[] EMPTY = new Object[0];

    private Object[] items;

    private final LayoutInflater inflater;

    private final int layout;

    private final int[] children;

    /**
     * Create adapter using layout inflater from {@link Activity}
     *
     * @param activity activity
     * @param layoutResourceId layout
     */
    public SingleTypeAdapter(Activity activity, int layoutResourceId) {
        this(activity.getLayoutInflater(), layoutResourceId);
    }

    /**
     * Create adapter using layout inflater derived from {@link Context}
     *
     * @param context context
     * @param layoutResourceId layout
     */
    public SingleTypeAdapter(Context context, int layoutResourceId) {
        this(LayoutInflater.from(context), layoutResourceId);
    }

    /**
     * Create adapter with layout inflater and a list of children IDs
     *
     * @param inflater layout inflater
     * @param layoutResourceId layout
     */
    public SingleTypeAdapter(LayoutInflater inflater, int layoutResourceId) {
        this.inflater = inflater;
        layout = layoutResourceId;
        items = EMPTY;
        // This runs from the constructor, before subclass fields are initialized, so
        // implementations must not depend on their own instance state. A null result means no
        // children.
        int[] childViewIds = getChildViewIds();
        children = childViewIds == null ? new int[0] : childViewIds;
    }

    /**
     * Get children ids
     *
     * @return Ids
     */
    protected abstract int[] getChildViewIds();

    /**
     * Get list of items
     *
     * @return list
     */
    protected List<V> getItems() {
        @SuppressWarnings("unchecked")
        Object[] widened = items;
        // The cast is unchecked. Arrays.asList returns a fixed-size view backed by the stored
        // array, so add and remove throw, and set writes through.
        V[] items = (V[]) widened;
        return Arrays.asList(items);
    }

    /**
     * Set items
     *
     * @param items items
     */
    public void setItems(final Collection<?> items) {
        if (items == null || items.isEmpty()) {
            setItems(EMPTY);
            return;
        }

        // toArray gives a fresh array, so later changes to the collection do not reach the adapter
        // until setItems is called again.
        setItems(items.toArray());
    }

    /**
     * Set items
     *
     * @param items items
     */
    public void setItems(final Object[] items) {
        // The array is kept by reference, not copied, so changing it afterwards alters what is
        // shown without a notify.
        if (items != null)
            this.items = items;
        else
            this.items = EMPTY;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @SuppressWarnings("unchecked")
    public V getItem(final int idx) {
        return (V) items[idx];
    }

    @Override
    public long getItemId(int position) {
        return items[position].hashCode();
    }

    /**
     * Invoked to initialize the contents of the given view into the "holder stash".
     *
     * @param view view
     * @return initialized view
     */
    protected View initialize(final View view) {
        return super.initialize(view, children);
    }

    /**
     * Invoked to initialize and update the contents of the {@link View} into the "holder stash"
     * associated to those view
     *
     * @param position position
     * @param view view
     * @param item item
     */
    protected void update(final int position, final View view, final V item) {
        setCurrentView(view);
        update(position, item);
    }

    /**
     * Invoked to update the contents of the {@link View} at the current position with the specific
     * item in the row.
     *
     * @param position position
     * @param element item
     */
    protected abstract void update(int position, V element);

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Recycled views skip inflation and initialization, but update runs every time, so update
        // has to set every child.
        if (view == null)
            view = initialize(inflater.inflate(layout, null));
        update(position, view, getItem(position));

        return view;
    }

    public int idToIdx(int viewId) {
        // Gives the position of viewId in the getChildViewIds array, first match winning, or -1
        // when absent, including when no ids were given.
        for (int idx = 0; idx < children.length; idx++)
            if (viewId == children[idx])
                return idx;

        return -1;
    }
}
