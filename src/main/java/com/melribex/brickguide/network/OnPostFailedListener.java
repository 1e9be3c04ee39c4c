/*
 * Failure callback taking a ResultCodes value and the server's message.
 */
package com.melribex.brickguide.network;

public interface OnPostFailedListener {
    void onFailed(int errorCode, String message);
}
