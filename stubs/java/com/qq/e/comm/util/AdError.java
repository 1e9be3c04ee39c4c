// Stand-in for the GDT ads SDK (com.qq.e, not served by any registry here): only the members this
// app calls. Ads are not rebuilt: no ad is ever shown and no reward is ever given.
package com.qq.e.comm.util;

/**
 * An error code and message handed to ad listeners.
 */
public class AdError {
    private final int mErrorCode;
    private final String mErrorMsg;

    public AdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    /**
     * Returns the error code.
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * Returns the error message.
     */
    public String getErrorMsg() {
        return mErrorMsg;
    }
}
