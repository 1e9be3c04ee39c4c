package com.melribex.brickguide.ui.base;

import androidx.fragment.app.Fragment;

/**
 * Can be passed to {@link TabCaptionUpdateSupporter} fragments and used to update titles.
 */
public interface TabCaptionUpdater {

    /**
     * Updates the title of the specified {@link Fragment}
     *
     * @param fragment {@link Fragment} to update
     * @param title    New title
     */
    public void updateCaption(Fragment fragment, String title);
}
