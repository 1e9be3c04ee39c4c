package com.melribex.brickguide.manager;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlHelper {
    private final static String TAG = "UrlHelper";

    public static String secureUrl(String url) {
        try {
            URL u = new URL(url);
            // endsWith also matches subdomains of this host.
            if (u.getHost().endsWith("www.appserver.example")) {
                return url.replace("http://", "https://");
            }
            return url;
        } catch (MalformedURLException e) {
            Log.i(TAG, String.format("secureUrl: error to parse url: %s", url));
            e.printStackTrace();
            return url;
        }
    }

    public static String webpUrl(String url) {
        return secureUrl(url + "!/format/webp");
    }
}
