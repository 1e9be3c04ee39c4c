package com.melribex.brickguide.network;

/**
 * One form field of a request: its name and its value as text.
 */
public class NameValuePair {
    private final String name;
    private final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * "name=value", as the request logs show it.
     */
    @Override
    public String toString() {
        return name + "=" + value;
    }
}
