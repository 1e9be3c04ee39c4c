/*
 * Single callback for both outcomes; NetCmdExecutor passes 1 on success and -998 on transport
 * failure.
 */
package com.melribex.brickguide.network;

public interface NetCmdResponseHandler {
    void onSuccess(int statusCode, String response);
    void onFailure(int statusCode, Throwable error);
}
