/*
 * Success-only callback with no payload and no failure method.
 */
package com.melribex.brickguide.network;

public interface OnSubmitDoneListener {
    void onDone();
}
