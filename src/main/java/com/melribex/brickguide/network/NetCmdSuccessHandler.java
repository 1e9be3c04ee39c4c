/*
 * Callback for a request that returned a body, receiving a status code and the body text.
 */
package com.melribex.brickguide.network;

public interface NetCmdSuccessHandler {
    void onSuccess(int statusCode, String response);
}
