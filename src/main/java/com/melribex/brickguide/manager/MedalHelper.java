/*
 * Builds medal image URLs: values that start with "http", including https, are used as is.
 * Anything else is treated as a file name under the cloud server base plus "medal/".
 */
package com.melribex.brickguide.manager;

import com.melribex.brickguide.entity.Medal;
import com.melribex.brickguide.network.UrlGenerator;

public class MedalHelper {
    public static String getMedalImageUrl(Medal medal) {
        if (medal.imageUrl.startsWith("http")) {
            return medal.imageUrl;
        }
        return UrlGenerator.getInstance().getUrlCloudServerBase() + "medal/" + medal.imageUrl;
    }

    public static String getMedalDisableUrl(Medal medal) {
        if (medal.disabledUrl.startsWith("http")) {
            return medal.disabledUrl;
        }
        return UrlGenerator.getInstance().getUrlCloudServerBase() + "medal/" + medal.disabledUrl;
    }
}
