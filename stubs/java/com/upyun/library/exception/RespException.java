// Stand-in for the UPYUN Android upload SDK (com.upyun.library, not served by any registry here): only
// the members this app calls.
package com.upyun.library.exception;

/**
 * Thrown when the upload server answers with an HTTP error status.
 */
public class RespException extends Exception {
    private final int mCode;

    public RespException(int code, String msg) {
        super(msg);
        mCode = code;
    }

    /**
     * Returns the HTTP status code of the failed answer.
     */
    public int code() {
        return mCode;
    }
}
