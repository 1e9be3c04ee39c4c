package com.melribex.brickguide.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Facts about the installed app: its version and whether the user has agreed to the privacy terms.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    /** Default-preferences key that UserPrivacyHintDialogFragment sets when the user agrees. */
    private static final String PREF_PRIVACY_AGREED = "PrivacyAgreed";

    /** Whether the user has agreed to the privacy terms; false until the hint dialog's agree button is tapped. */
    public static boolean isPrivacyAgreed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREF_PRIVACY_AGREED, false);
    }

    /** The app's versionCode from its package info, or 0 if the package cannot be read. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionCode: ", e);
            return 0;
        }
    }

    /** The app's versionName from its package info, or "" if the package cannot be read. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersionName: ", e);
            return "";
        }
    }
}
