// Stand-in for Android-PullToRefresh (com.handmark.pulltorefresh, not served by any registry here):
// only the members this app calls.
package com.handmark.pulltorefresh.library;

/**
 * The text shown in a pull indicator.
 */
public interface ILoadingLayout {

    /**
     * Sets the second line of the indicator, e.g. when the list was last updated.
     */
    void setLastUpdatedLabel(CharSequence label);
}
