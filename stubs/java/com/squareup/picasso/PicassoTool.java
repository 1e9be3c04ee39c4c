// Stand-in for PicassoTool (an app-side helper placed in Picasso's package, not part of Picasso and
// not served by any registry here): only the members this app calls.
package com.squareup.picasso;

/**
 * Reaches Picasso's package-private memory cache, which Picasso has no public way to empty.
 */
public class PicassoTool {

    /**
     * Drops every bitmap held in the given Picasso instance's memory cache.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
