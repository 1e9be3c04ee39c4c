/*
 * Carries the extra fields of a push message and maps its free-text type to one of the int
 * constants declared here.
 */
package com.melribex.brickguide.entity;

import android.text.TextUtils;

public class PushMessageExtra {

    public static final int UNKNOWN = 0;
    public static final int MODEL = 1;
    public static final int PRODUCT = 2;
    public static final int URL = 3;
    public static final int PDF = 4;

    public String type;

    public String subject;

    public String value;

    public String value1;

    public String value2;
    public String value3;
    public String value4;
    public String value5;

    /**
     * Matching ignores case, so "PDF" gives PDF (4). Null, empty or any other text gives UNKNOWN
     * (0).
     */
    public int getTypeId() {
        if (TextUtils.isEmpty(type)) {
            return UNKNOWN;
        }

        if (type.equalsIgnoreCase("model")) {
            return MODEL;
        } else if (type.equalsIgnoreCase("product")) {
            return PRODUCT;
        } else if (type.equalsIgnoreCase("url")) {
            return URL;
        } else if (type.equalsIgnoreCase("pdf")) {
            return PDF;
        }
        return UNKNOWN;
    }

}
