/*
 * Callback pair for a post whose success carries no data.
 */
package com.melribex.brickguide.network;

public interface OnSimplePostDoneListener {
    void onFailed(int errorCode, String message);
    void onDone();
}
