// Stand-in for the youth Banner (com.youth.banner:banner, not served by any registry here): only the
// members this app calls.
package com.youth.banner.listener;

/**
 * Told when a banner page is tapped.
 */
public interface OnBannerListener {

    /**
     * The page at position was tapped.
     */
    void OnBannerClick(int position);
}
