package com.melribex.brickguide.ui.base;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

/**
 * Pager adapter of fragment pages that remembers the page currently shown, so that dialog results
 * can be passed on to it.
 */
public abstract class FragmentPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

    private DialogFragment mSelected;

    /**
     * Creates an adapter whose pages are managed by the given fragment manager.
     *
     * @param fm fragment manager
     */
    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_SET_USER_VISIBLE_HINT);
    }

    /**
     * Gives the page currently shown.
     *
     * @return the shown page, or null when none is shown or it is no {@link DialogFragment}
     */
    public DialogFragment getSelected() {
        return mSelected;
    }

    /**
     * Remembers the page shown, see {@link #getSelected()}.
     */
    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        mSelected = object instanceof DialogFragment ? (DialogFragment) object : null;
    }

    /**
     * Gives the icon of the page at the given position.
     *
     * @param position page position
     * @return drawable resource id, or 0 for none
     */
    protected abstract int getPageIcon(int position);
}
