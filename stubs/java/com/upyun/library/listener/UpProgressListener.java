// Stand-in for the UPYUN Android upload SDK (com.upyun.library, not served by any registry here): only
// the members this app calls.
package com.upyun.library.listener;

/**
 * Told how much of an upload has been sent.
 */
public interface UpProgressListener {

    /**
     * Called as the body is written, with the bytes sent so far and the body's total length.
     */
    void onRequestProgress(long bytesWrite, long contentLength);
}
