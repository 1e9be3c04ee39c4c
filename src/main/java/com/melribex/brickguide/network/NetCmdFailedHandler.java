/*
 * Callback for a failed request, receiving a status code and the error.
 */
package com.melribex.brickguide.network;

public interface NetCmdFailedHandler {
    void onFailed(int statusCode, Throwable error);
}
