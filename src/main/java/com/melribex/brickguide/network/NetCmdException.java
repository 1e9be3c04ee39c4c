/*
 * Checked exception carrying only an integer error code; no message is passed to Exception, so
 * getMessage returns null.
 */
package com.melribex.brickguide.network;

public class NetCmdException extends Exception {

    private static final long serialVersionUID = -7697412811352987947L;

    private int errorCode;


    public NetCmdException(int errorCodeParam) {
        this.errorCode = errorCodeParam;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
