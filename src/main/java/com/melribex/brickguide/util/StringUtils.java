package com.melribex.brickguide.util;

import android.text.TextUtils;

/**
 * String checks and display formatting.
 */
public class StringUtils {

    /** Whether the text is null or has no characters. */
    public static boolean isEmpty(CharSequence text) {
        return TextUtils.isEmpty(text);
    }

    /** Whether the text has at least one character. */
    public static boolean isNotEmpty(CharSequence text) {
        return !TextUtils.isEmpty(text);
    }

    /**
     * Shortens an email for public display by masking the name part: "alice@example.com" gives
     * "al***@example.com". Null gives "", text without '@' is returned as it is.
     */
    public static String formatEmail(String email) {
        if (email == null) {
            return "";
        }
        int at = email.indexOf('@');
        if (at < 0) {
            return email;
        }
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }
}
