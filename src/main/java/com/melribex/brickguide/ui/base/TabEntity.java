package com.melribex.brickguide.ui.base;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One tab of a {@link com.flyco.tablayout.CommonTabLayout}: its title and its icons when selected
 * and not selected.
 */
public class TabEntity implements CustomTabEntity {

    private final String mTitle;
    private final int mSelectedIcon;
    private final int mUnselectedIcon;

    /**
     * Creates a tab.
     *
     * @param title tab title
     * @param selectedIcon drawable resource shown while the tab is selected
     * @param unselectedIcon drawable resource shown while the tab is not selected
     */
    public TabEntity(String title, int selectedIcon, int unselectedIcon) {
        mTitle = title;
        mSelectedIcon = selectedIcon;
        mUnselectedIcon = unselectedIcon;
    }

    @Override
    public String getTabTitle() {
        return mTitle;
    }

    @Override
    public int getTabSelectedIcon() {
        return mSelectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return mUnselectedIcon;
    }
}
