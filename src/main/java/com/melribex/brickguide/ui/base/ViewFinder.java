package com.melribex.brickguide.ui.base;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Finds views below a root view (or an activity's content) by id and offers shortcuts to set
 * their text, image, visibility and listeners.
 */
public class ViewFinder {

    private final Wrapper mWrapper;

    /**
     * Source of the views looked up.
     */
    private interface Wrapper {
        View findViewById(int id);
    }

    /**
     * Creates a finder that looks up views below the given view.
     *
     * @param view root view
     */
    public ViewFinder(final View view) {
        mWrapper = view::findViewById;
    }

    /**
     * Creates a finder that looks up views in the given activity's content.
     *
     * @param activity activity
     */
    public ViewFinder(final Activity activity) {
        mWrapper = activity::findViewById;
    }

    /**
     * Finds the view with the given id.
     *
     * @param id view id
     * @return the view, or null when there is none
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V find(final int id) {
        return (V) mWrapper.findViewById(id);
    }

    /**
     * Finds the image view with the given id.
     *
     * @param id view id
     * @return image view
     */
    public ImageView imageView(final int id) {
        return find(id);
    }

    /**
     * Finds the text view with the given id.
     *
     * @param id view id
     * @return text view
     */
    public TextView textView(final int id) {
        return find(id);
    }

    /**
     * Finds the edit text with the given id.
     *
     * @param id view id
     * @return edit text
     */
    public EditText editText(final int id) {
        return find(id);
    }

    /**
     * Gives the text currently entered in the edit text with the given id.
     *
     * @param id view id
     * @return the entered text
     */
    public String getEditText(final int id) {
        return editText(id).getText().toString();
    }

    /**
     * Sets the text of the text view with the given id.
     *
     * @param id view id
     * @param text text to show
     * @return text view
     */
    public TextView setText(final int id, final CharSequence text) {
        TextView view = textView(id);
        view.setText(text);
        return view;
    }

    /**
     * Sets the text of the text view with the given id from a string resource.
     *
     * @param id view id
     * @param textRes string resource id
     * @return text view
     */
    public TextView setText(final int id, final int textRes) {
        TextView view = textView(id);
        view.setText(textRes);
        return view;
    }

    /**
     * Sets the visibility of the view with the given id.
     *
     * @param id view id
     * @param visibility {@link View#VISIBLE}, {@link View#INVISIBLE} or {@link View#GONE}
     * @return view
     */
    public View setVisibility(final int id, final int visibility) {
        View view = find(id);
        view.setVisibility(visibility);
        return view;
    }

    /**
     * Enables or disables the view with the given id.
     *
     * @param id view id
     * @param enabled true to enable the view
     * @return view
     */
    public View setEnabled(final int id, final boolean enabled) {
        View view = find(id);
        view.setEnabled(enabled);
        return view;
    }

    /**
     * Shows the given drawable resource in the image view with the given id.
     *
     * @param id view id
     * @param drawable drawable resource id
     * @return image view
     */
    public ImageView setDrawable(final int id, final int drawable) {
        ImageView view = imageView(id);
        view.setImageDrawable(view.getContext().getDrawable(drawable));
        return view;
    }

    /**
     * Sets the image resource of the image view with the given id.
     *
     * @param id view id
     * @param resId drawable resource id
     * @return image view
     */
    public ImageView setImageResource(final int id, final int resId) {
        ImageView view = imageView(id);
        view.setImageResource(resId);
        return view;
    }

    /**
     * Runs the given runnable when the view with the given id is clicked.
     *
     * @param id view id
     * @param runnable code to run on click
     * @return view
     */
    public View onClick(final int id, final Runnable runnable) {
        return onClick(id, view -> runnable.run());
    }

    /**
     * Registers a click listener on the view with the given id.
     *
     * @param id view id
     * @param listener click listener
     * @return view
     */
    public View onClick(final int id, final View.OnClickListener listener) {
        View view = find(id);
        view.setOnClickListener(listener);
        return view;
    }

    /**
     * Registers a checked-change listener on the compound button with the given id.
     *
     * @param id view id
     * @param listener checked-change listener
     * @return compound button
     */
    public CompoundButton onCheck(final int id,
            final CompoundButton.OnCheckedChangeListener listener) {
        CompoundButton button = find(id);
        button.setOnCheckedChangeListener(listener);
        return button;
    }
}
