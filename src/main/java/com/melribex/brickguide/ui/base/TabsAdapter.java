package com.melribex.brickguide.ui.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

/**
 * This is a helper class that implements the management of tabs shown in a {@link ViewPager}.
 * Fragments are instantiated lazily and their captions can be updated at runtime.
 */
public class TabsAdapter extends FragmentPagerAdapter implements TabCaptionUpdater {
    /**
     * Static logging tag
     */
    private static final String TAG = "TabsAdapter";

    /**
     * Defines how much information we need to store for each tab
     */
    static final class TabInfo {
        // Fragment
        public Fragment instance = null;

        // Caption of Tab
        private String title;

        // Fragment class
        private final Class<?> clss;

        // This is passed to the fragment itself - therefore we have to use standard Java
        // classes/arrays
        private final Bundle args;

        /**
         * Instantiates a new TabInfo.
         *
         * @param title The title
         * @param _class The class
         * @param args Arguments to pass to the Fragment
         */
        TabInfo(String title, Class<?> _class, Bundle args) {
            // Only the title changes after construction; updateCaption overwrites it, while the
            // class and arguments stay fixed.
            this.title = title;
            clss = _class;
            this.args = args;
        }
    }

    /**
     * Informs the recipient that a caption was changed
     */
    public interface TabCaptionChangeListener {
        /**
         * Called when a caption was changed.
         *
         * @param idx Index of the Tab
         * @param caption New caption of the Tab
         */
        void onTabCaptionChanged(int idx, String caption);
    }

    /**
     * Defines an Interface for {@link Fragment}s that should be able to dynamically update their
     * caption (and therefore the name of the tab).
     */
    public interface TabCaptionUpdateSupporter {
        /**
         * Sets a {@link TabCaptionUpdater}
         *
         * @param updater The new {@link TabCaptionUpdater}
         */
        void setTabCaptionUpdater(TabCaptionUpdater updater);
    }

    /**
     * Defines an Interface for {@link Fragment}s that should support a refresh of their data.
     */
    public interface ContentRefreshable {
        void refreshData();
    }

    // Context
    private final Context mContext;
    // List of our Tabs
    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private TabCaptionChangeListener mCaptionChangeListener = null;

    /**
     * Constructor of the Adapter
     *
     * @param context Context used to instantiate the fragments
     * @param fm Fragment manager that manages the fragments of the pager
     */
    public TabsAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    /**
     * Sets a listener, that is informed about caption changes
     *
     * @param listener The new listener.
     */
    public void setCaptionChangeListener(TabCaptionChangeListener listener) {
        mCaptionChangeListener = listener;
    }

    @Override
    public Fragment getItem(int position) {
        // An index outside 0..getCount()-1 makes the list throw; there is no bounds check of its
        // own.
        TabInfo info = mTabs.get(position);

        // instantiate Fragment
        if (info.instance == null) {
            // The fragment is created once per tab and cached, so later calls return the same
            // instance and updateCaption can find it by identity.
            info.instance = Fragment.instantiate(mContext, info.clss.getName(), info.args);
            // If supported, inform instance about caption changes
            if (info.instance instanceof TabCaptionUpdateSupporter)
                ((TabCaptionUpdateSupporter) info.instance).setTabCaptionUpdater(this);
        }
        return info.instance;
    }

    @Override
    public int getCount() {
        return mTabs.size();
    }

    /**
     * This method may be called by the ViewPager to obtain a title string to describe the specified
     * page.
     *
     * @param position The position of the title requested
     * @return A title for the requested page
     */
    @Override
    public CharSequence getPageTitle(int position) {
        return mTabs.get(position).title;
    }

    /**
     * Adds a tab to the view pager.
     *
     * @param title Caption of the tab
     * @param clss Class of the view
     * @param args Arguments to pass to the view upon instantiation
     */
    public void addTab(String title, Class<?> clss, Bundle args) {
        TabInfo info = new TabInfo(title, clss, args);
        // Tabs are only appended, so a tab's index is the order of its addTab call and stays
        // stable.
        mTabs.add(info);
        // This automatically updates all Tabs
        notifyDataSetChanged();
    }

    @Override
    protected int getPageIcon(int position) {
        return 0;
    }

    @Override
    public void updateCaption(Fragment fragment, String title) {
        for (int i = 0; i < mTabs.size(); i++) {
            TabInfo info = mTabs.get(i);
            // Matching is by reference, not equals. A fragment this adapter did not create matches
            // no tab, and the call does nothing.
            if (info.instance == fragment) {
                info.title = title;
                // The listener gets the tab index rather than the fragment. With no listener, only
                // the stored title changes.
                if (mCaptionChangeListener != null)
                    mCaptionChangeListener.onTabCaptionChanged(i, title);
                return;
            }
        }
    }

    /**
     * Refreshes the page at the given position.
     *
     * @param position Position of the page to refresh
     */
    public void refreshPage(int position) {
        // Going through getItem means a tab that was never shown gets its fragment created here
        // just to be refreshed.
        Fragment fragment = getItem(position);
        if (fragment instanceof ContentRefreshable) {
            ((ContentRefreshable) fragment).refreshData();
        }
    }
}
