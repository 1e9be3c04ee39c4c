// Stand-in for the UPYUN Android upload SDK (com.upyun.library, not served by any registry here): only
// the members this app calls.
package com.upyun.library.utils;

import java.util.Base64;

/**
 * Base64 encoding and decoding.
 */
public class Base64Coder {

    /**
     * Encodes bytes as Base64, broken into lines of 76 characters, with no trailing line break.
     */
    public static String encodeLines(byte[] in) {
        return Base64.getMimeEncoder(76, System.lineSeparator().getBytes()).encodeToString(in);
    }

    /**
     * Decodes a Base64 string with no blanks or line breaks.
     */
    public static byte[] decode(String s) {
        return Base64.getDecoder().decode(s);
    }
}
