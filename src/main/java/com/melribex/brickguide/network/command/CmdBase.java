/*
 * Holds the helpers that every command here shares: the base request parameters, the conversion of
 * values to string name-value pairs, and failure reporting guarded against a null listener.
 */
package com.melribex.brickguide.network.command;

import com.melribex.brickguide.network.NameValuePair;
import com.melribex.brickguide.network.NetCmdBasicParams;
import com.melribex.brickguide.network.OnPostFailedListener;

import java.util.ArrayList;
import java.util.List;

class CmdBase {
    /**
     * Builds a new mutable list on each call so that callers can append their own pairs.
     * session_id, lang and version always come first, and basicParams must not be null.
     */
    protected static List<NameValuePair> initRequestData(NetCmdBasicParams basicParams) {
        List<NameValuePair> pairs = new ArrayList<>();

        pairs.add(nv("session_id", basicParams.sessionId));
        pairs.add(nv("lang", basicParams.language));
        pairs.add(nv("version", basicParams.appVerName));

        return pairs;
    }

    protected static NameValuePair nv(String name, String value) {
        return new NameValuePair(name, value);
    }

    /**
     * Numbers are sent as decimal strings, so 42 becomes "42". The long overload below keeps
     * values beyond the int range.
     */
    protected static NameValuePair nv(String name, int value) {
        return new NameValuePair(name, Integer.toString(value));
    }

    protected static NameValuePair nv(String name, long value) {
        return new NameValuePair(name, Long.toString(value));
    }

    /**
     * Float.toString gives the shortest form that reads back as the same float, so 1.5f is sent as
     * "1.5".
     */
    protected static NameValuePair nv(String name, float value) {
        return new NameValuePair(name, Float.toString(value));
    }

    /**
     * Accepts a null listener, in which case the failure is dropped.
     */
    public static void doPostFailed(OnPostFailedListener postFailedListener, int code, String message) {
        if (postFailedListener != null) {
            postFailedListener.onFailed(code, message);
        }
    }
}
