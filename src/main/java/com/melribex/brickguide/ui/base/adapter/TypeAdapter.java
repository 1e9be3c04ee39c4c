package com.melribex.brickguide.ui.base.adapter;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base adapter that keeps the child views of each row in the row's tag, so an update can reach
 * them by their index in the child id list instead of looking them up again.
 */
public abstract class TypeAdapter extends BaseAdapter {

    private View[] mCurrentViews;

    /**
     * Looks up the given children of a freshly inflated row and stores them in the row's tag.
     *
     * @param view row view
     * @param children ids of the children to keep
     * @return the row view
     */
    protected View initialize(final View view, final int[] children) {
        View[] views = new View[children.length];
        for (int i = 0; i < children.length; i++)
            views[i] = view.findViewById(children[i]);
        view.setTag(views);
        return view;
    }

    /**
     * Makes the given row the one that the child accessors below work on.
     *
     * @param view row view prepared by {@link #initialize(View, int[])}
     * @return this adapter
     */
    protected TypeAdapter setCurrentView(final View view) {
        mCurrentViews = (View[]) view.getTag();
        return this;
    }

    /**
     * Gives the child view at the given index of the current row.
     *
     * @param childViewIndex index in the child id list
     * @return child view
     */
    @SuppressWarnings("unchecked")
    protected <V extends View> V view(final int childViewIndex) {
        return (V) mCurrentViews[childViewIndex];
    }

    /**
     * Gives the child view at the given index of the current row as the given class.
     *
     * @param childViewIndex index in the child id list
     * @param viewClass class of the child view
     * @return child view
     */
    protected <V extends View> V getView(final int childViewIndex, final Class<V> viewClass) {
        return viewClass.cast(mCurrentViews[childViewIndex]);
    }

    /**
     * Gives the text view at the given index of the current row.
     *
     * @param childViewIndex index in the child id list
     * @return text view
     */
    protected TextView textView(final int childViewIndex) {
        return view(childViewIndex);
    }

    /**
     * Gives the image view at the given index of the current row.
     *
     * @param childViewIndex index in the child id list
     * @return image view
     */
    protected ImageView imageView(final int childViewIndex) {
        return view(childViewIndex);
    }

    /**
     * Sets the text of the text view at the given index of the current row.
     *
     * @param childViewIndex index in the child id list
     * @param text text to show
     * @return text view
     */
    protected TextView setText(final int childViewIndex, final CharSequence text) {
        TextView view = textView(childViewIndex);
        view.setText(text);
        return view;
    }

    /**
     * Sets the text of the text view at the given index of the current row from a string
     * resource.
     *
     * @param childViewIndex index in the child id list
     * @param textRes string resource id
     * @return text view
     */
    protected TextView setText(final int childViewIndex, final int textRes) {
        TextView view = textView(childViewIndex);
        view.setText(textRes);
        return view;
    }
}
