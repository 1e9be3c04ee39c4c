// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat, not served by any registry here): only
// the members this app calls. Statistics are not rebuilt: every call records nothing.
package com.baidu.mobstat;

import android.content.Context;

/**
 * Statistics entry points. They record and send nothing.
 */
public class StatService {

    /**
     * Would count one event with a label; records nothing.
     */
    public static void onEvent(Context context, String eventId, String label, int acc) {
    }

    /**
     * Would mark the start of a page view; records nothing.
     */
    public static void onResume(Context context) {
    }

    /**
     * Would mark the end of a page view; records nothing.
     */
    public static void onPause(Context context) {
    }
}
