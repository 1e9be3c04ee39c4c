/*
 * Wraps the default Picasso instance behind static methods that show an image in an ImageView,
 * clear cached images and save a downloaded image to a file. displayImage skips empty URLs and
 * hands off to loadIntoImageView, which turns DisplayOptions into RequestCreator calls and, if a
 * load fails, retries the same URL with both caches bypassed. saveImage loads into a Target that
 * compresses the bitmap into the file, picking the format by extension, and reports through
 * ImageSaveListener. The singleton holds no state and init does nothing, so no call order is
 * required.
 */
package com.melribex.brickguide.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.melribex.brickguide.util.FilenameUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTool;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import jp.wasabeef.picasso.transformations.BlurTransformation;
import jp.wasabeef.picasso.transformations.RoundedCornersTransformation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Brick Guide imageloader
 */
public class BGImageLoader {
    public static final String TAG = "BGImageLoader";

    /**
     * Gets true once the file stream is opened, written and closed without an IOException. A
     * failed load, open or close gives false.
     */
    public interface ImageSaveListener {
        void onDone(boolean success);
    }

    /**
     * Options for displaying an image.
     */
    public static class DisplayOptions {
        /**
         * Drawable resource ids; only values above 0 are applied, so 0 means no placeholder or
         * error image.
         */
        public int     imageResOnLoading   = 0;
        public int     imageResOnFail      = 0;

        /**
         * When non-empty, passed as Picasso's stable key, so cache entries follow it instead of
         * the URL.
         */
        public String  signature           = null;
        /**
         * Adds centerInside, and also fit() unless both resize sizes are positive.
         */
        public boolean fitCenter           = false;
        public boolean centerInside        = false;

        public Runnable onSuccessListener = null;
        public Runnable onFailedListener = null;

        /**
         * Used by RoundedCornersTransformation; a radius of 0 turns rounding off and the margin is
         * then ignored.
         */
        public int roundRadius = 0;
        public int roundMargin = 0;

        public boolean blur = false;

        /**
         * Applied only when both are above 0. For example, 200 by 0 leaves the image unresized
         * and, with fitCenter, lets fit() run instead.
         */
        public int resizeHeight = 0;
        public int resizeWidth = 0;
    }

    /**
     * volatile so the double-checked creation in getInstance hands other threads a fully built
     * object.
     */
    private static volatile BGImageLoader sInstance = null;

    /**
     * Keeps save targets reachable until Picasso reports a result, since Picasso holds them weakly.
     */
    private static final Set<Target> sPendingTargets = Collections.synchronizedSet(new HashSet<Target>());
    /**
     * The unlocked check skips the lock once the instance exists. The second check inside the lock
     * stops two threads that both saw null from each creating an instance.
     */
    public static BGImageLoader getInstance() {
        if(sInstance == null) {
            synchronized (BGImageLoader.class) {
                if(sInstance == null) {
                    sInstance = new BGImageLoader();
                }
            }
        }
        return sInstance;
    }

    /**
     * Constructor
     */
    private BGImageLoader() {
    }

    /**
     * Init imageloader. Nothing to set up; the default Picasso instance is used.
     */
    public static void init(Context context) {
    }

    /**
     * Display an image from the given URL in the view, applying the given options if any.
     * @param imageUrl
     * @param view
     * @param options
     */
    public static void displayImage(final String imageUrl,
                             final ImageView view,
                             final DisplayOptions options) {
        Log.i(TAG, String.format("display image: %s", imageUrl));
        // A null or empty URL returns without touching the view, so the old image stays and no
        // listener runs.
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        loadIntoImageView(view, options, imageUrl);
    }

    private static void loadIntoImageView(final ImageView imageView, final DisplayOptions options,
                                          final String url) {
        RequestCreator requestCreator = Picasso.get().load(url);
        if (options != null) {
            if (options.imageResOnFail > 0) {
                requestCreator.error(options.imageResOnFail);
            }
            if (options.imageResOnLoading > 0) {
                requestCreator.placeholder(options.imageResOnLoading);
            }
            if (!TextUtils.isEmpty(options.signature)) {
                requestCreator.stableKey(options.signature);
            }
            if (options.fitCenter) {
                if (options.resizeWidth <= 0 || options.resizeHeight <= 0) {
                    requestCreator.fit();
                }
                requestCreator.centerInside();
            }
            if (options.centerInside) {
                requestCreator.centerInside();
            }
            if (options.roundRadius > 0) {
                requestCreator.transform(new RoundedCornersTransformation(options.roundRadius,
                        options.roundMargin));
            }
            // The blur radius is fixed at 5.
            if (options.blur) {
                requestCreator.transform(new BlurTransformation(imageView.getContext(), 5));
            }

            if (options.resizeWidth > 0 && options.resizeHeight > 0) {
                requestCreator.resize(options.resizeWidth, options.resizeHeight);
            }
        }
        requestCreator.into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                if (options != null && options.onSuccessListener != null) {
                    options.onSuccessListener.run();
                }
            }

            @Override
            public void onError(Exception e) {
                // Reloads the same URL once, skipping the memory and network caches and with no
                // callback, so the result of this second attempt is never reported. The failed
                // listener runs straight away.
                RequestCreator loadWithoutCache = Picasso.get().load(url)
                        .networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE);
                loadWithoutCache.into(imageView);

                if (e != null) {
                    e.printStackTrace();
                }

                if (options != null && options.onFailedListener != null) {
                    options.onFailedListener.run();
                }
            }
        });
    }

    /**
     * Clear cached image of the given URL.
     * @param imageUrl
     */
    public static void clearCache(String imageUrl) {
        Log.i(TAG, String.format("clearCache: %s", imageUrl));
        Picasso.get().invalidate(imageUrl);
    }

    /**
     * Clear all cached images.
     * @param context
     */
    public static void clearAllCache(Context context) {
        PicassoTool.clearCache(Picasso.get());
    }

    /**
     * Download an image and save it into the given file.
     * @param context
     * @param fileUrl
     */
    public static void saveImage(Context context, String fileUrl, final File file,
                                  final ImageSaveListener listener) {

        Target target = new Target() {
            @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Removed first, so the Target is released whether the write below succeeds or
                // fails.
                sPendingTargets.remove(this);

                // The format comes from the target file's name, not from the downloaded data.
                Bitmap.CompressFormat bitmapType = getBitmapFormat(file.getName());

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    // Quality 100 is the highest; PNG output ignores the quality value.
                    bitmap.compress(bitmapType, 100, out);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onDone(false);
                    }
                    return;
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException exception) {
                        exception.printStackTrace();
                        if (listener != null) {
                            listener.onDone(false);
                        }
                        return;
                    }
                }

                Log.i(TAG, "Image saved to " + file.getAbsolutePath());

                if (listener != null) {
                    listener.onDone(true);
                }
            }

            // Reports false with no retry, unlike the display path.
            @Override public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                sPendingTargets.remove(this);
                if (listener != null) {
                    listener.onDone(false);
                }
            }

            @Override public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Added before the load starts, so a result delivered at once from memory still finds this
        // Target and removes it.
        sPendingTargets.add(target);
        Picasso.get().load(fileUrl).into(target);
    }

    /**
     * The extension match ignores case: photo.PNG gives PNG and photo.webp gives WEBP, while
     * photo.gif or photo.jpeg fall back to the JPEG default.
     */
    private static Bitmap.CompressFormat getBitmapFormat(String fileName) {
        Bitmap.CompressFormat type = Bitmap.CompressFormat.JPEG;
        String ext = FilenameUtils.getExtension(fileName).toUpperCase();
        switch (ext) {
            case "JPG":
                type = Bitmap.CompressFormat.JPEG;
                break;
            case "PNG":
                type = Bitmap.CompressFormat.PNG;
                break;
            case "WEBP":
                type = Bitmap.CompressFormat.WEBP;
                break;
            default:
                break;
        }
        return type;
    }
}
