/*
 * Success callback that receives a query's result typed as T.
 */
package com.melribex.brickguide.network;

public interface OnQueryDoneListener<T> {
    void onDone(T data);
}
