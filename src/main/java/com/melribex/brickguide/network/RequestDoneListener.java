/*
 * Callback that receives a request's HTTP status code and its response, typed as T.
 */
package com.melribex.brickguide.network;

public interface RequestDoneListener<T> {
	public void onRequestDone (int statusCode, T response);
}
