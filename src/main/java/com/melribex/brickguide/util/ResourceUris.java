package com.melribex.brickguide.util;

import android.net.Uri;
import android.provider.MediaStore;

/**
 * Fixed content URIs.
 */
public class ResourceUris {

    /**
     * Where a camera app stores a captured photo when no external storage is mounted: the
     * internal media store's images.
     */
    public static final Uri FALLBACK_URI = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
}
