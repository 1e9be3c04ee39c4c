/*
 * Maps the app's local storage layout under the app-private files directory: one subdirectory each
 * for bricks, sets, models, themes, categories, avatars and album images, plus fixed avatar file
 * names. The context-taking getters only build File objects and never touch the disk. initDataPath
 * creates any missing subdirectories and stores the application context. The no-argument getters
 * near the end read that stored context, so they work only after initDataPath has run.
 * getLocallModelFullName also runs initDataPath itself when the models directory is missing.
 */
package com.melribex.brickguide.storage;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class InternalData {
    private static final String TAG = "InternalData";

    public static final String ROOT_PATH = "/BrickGuide";
    public static final String MODEL_PATH = "models";
    public static final String THEME_PATH = "themes";
    public static final String CATEGORY_PATH = "categories";
    public static final String AVATAR_PATH = "avatar";
    public static final String BRICK_PATH = "bricks";
    public static final String SET_PATH = "bricksets";
    private static final String ALBUM_PATH = "album";
    public static final String AVATAR_FILE = "my_avatar.jpg";
    public static final String AVATAR_LARGE_FILE = "my_avatar_large.jpg";
    public static final String AVATAR_LARGE_Temp = "temp_avatar_large.jpg";

    /** The application context, kept by initDataPath for the getters that take no context. */
    private static Context sAppContext;

    /**
     * Root of every other path in this class: the internal files directory, private to the app and
     * needing no storage permission.
     */
    public static File getDataPath(Context context) {
        return context.getFilesDir();
    }

    public static File getBrickPath(Context context) {
        return new File(getDataPath(context), BRICK_PATH);
    }

    public static File getProductPath(Context context) {
        return new File(getDataPath(context), SET_PATH);
    }

    public static File getModelPath(Context context) {
        return new File(getDataPath(context), MODEL_PATH);
    }

    public static File getAlbumPath(Context context) {
        return new File(getDataPath(context), ALBUM_PATH);
    }

    /**
     * Builds <filesDir>/models/<modelNo>.bgm; for example modelNo "1234" gives
     * .../files/models/1234.bgm. If the models directory is missing or is not a directory,
     * initDataPath runs first so the file's parent exists. Any exception is only logged, and the
     * path is returned either way.
     */
    public static String getLocallModelFullName(String modelNo, Context context) {
        try {
            File defaultPath = getModelPath(context);
            if (!defaultPath.exists() || !defaultPath.isDirectory()) {
                // This call also replaces sAppContext with this context's application context.
                initDataPath(context);
            }
        } catch (Exception e) {
            Log.e(TAG, "getLocallModelFullName: ", e);
        }
        // Concatenating a File uses its toString, which is its path.
        return getModelPath(context) + File.separator + modelNo + ".bgm";
    }

    public static File getThemePath(Context context) {
        return new File(getDataPath(context), THEME_PATH);
    }

    public static File getCategoryPath(Context context) {
        return new File(getDataPath(context), CATEGORY_PATH);
    }

    public static File getAvatarPath(Context context) {
        return new File(getDataPath(context), AVATAR_PATH);
    }

    public static File getAvatarFileLarge(Context context) {
        return new File(getAvatarPath(context), AVATAR_LARGE_FILE);
    }

    public static File getAvatarFile(Context context) {
        return new File(getAvatarPath(context), AVATAR_FILE);
    }

    public static File getAvatarFileTemp(Context context) {
        return new File(getAvatarPath(context), AVATAR_LARGE_Temp);
    }

    /**
     * Stores the application context rather than the given one, so a passed Activity is not kept
     * alive. Then creates each of the seven subdirectories that is missing. A failed mkdirs is
     * logged and does not stop the remaining directories. Running it again changes nothing once
     * all directories exist.
     */
    public static void initDataPath(Context context) {
        // Assigned before the try, so the no-argument getters work even if directory creation
        // later throws.
        sAppContext = context.getApplicationContext();
        try {


            File externalBrickPath = getBrickPath(context);

            // If a plain file already has this name, isDirectory is false and mkdirs fails, so
            // only the error log shows it.
            if (!externalBrickPath.exists() || !externalBrickPath.isDirectory()) {
                if (externalBrickPath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalBrickPath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalBrickPath");
                }
            }

            File externalProductPath = getProductPath(context);
            if (!externalProductPath.exists() || !externalProductPath.isDirectory()) {
                if (externalProductPath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalProductPath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalProductPath");
                }
            }

            File externalModelPath = getModelPath(context);
            if (!externalModelPath.exists() || !externalModelPath.isDirectory()) {
                if (externalModelPath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalModelPath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalModelPath");
                }
            }

            File externalThemePath = getThemePath(context);
            if (!externalThemePath.exists() || !externalThemePath.isDirectory()) {
                if (externalThemePath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalThemePath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalThemePath");
                }
            }

            File externalCategoryPath = getCategoryPath(context);
            if (!externalCategoryPath.exists() || !externalCategoryPath.isDirectory()) {
                if (externalCategoryPath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalCategoryPath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalCategoryPath");
                }
            }

            File externalAvatarPath = getAvatarPath(context);
            if (!externalAvatarPath.exists() || !externalAvatarPath.isDirectory()) {
                if (externalAvatarPath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalAvatarPath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalAvatarPath");
                }
            }

            File externalAlbumPath = getAlbumPath(context);
            if (!externalAlbumPath.exists() || !externalAlbumPath.isDirectory()) {
                if (externalAlbumPath.mkdirs()) {
                    Log.i(TAG, "initDataPath: ExternalAlbumPath created");
                } else {
                    Log.e(TAG, "initDataPath: Failed to create ExternalAlbumPath");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "initDataPath: ", e);
        }
    }

    // The getters below take no context: they use the one kept by initDataPath, which
    // LGApplication runs when the process starts.

    /** The models directory as a path, the same directory as getModelPath. */
    public static String getModelDir() {
        // Needs initDataPath to have run first; while sAppContext is still null, getDataPath
        // throws NullPointerException.
        return getModelPath(sAppContext).getPath();
    }

    /** The local .bgm path for a model file name, the same as getLocallModelFullName. */
    public static String getLocalPath(String filename) {
        // Goes through getLocallModelFullName, so a missing models directory is created using the
        // stored context.
        return getLocallModelFullName(filename, sAppContext);
    }

    /** The path of the user's avatar file (getAvatarFile). */
    public static String getAvatarPath() {
        return getAvatarFile(sAppContext).getPath();
    }

    /** The path of the avatar temp file (getAvatarFileTemp). */
    public static String getAvatarTempPath() {
        return getAvatarFileTemp(sAppContext).getPath();
    }

    /** The app's cache directory on external storage, for files another app writes (a camera photo). */
    public static File getTempDir() {
        // Unlike the other getters, this points to external storage. getExternalCacheDir can
        // return null when that storage is unavailable, so callers must handle null.
        return sAppContext.getExternalCacheDir();
    }

    /** The directory where album images are saved (getAlbumPath). */
    public static File getImageDir() {
        return getAlbumPath(sAppContext);
    }

    /** The directory where downloads such as the update APK are written (getDataPath). */
    public static File getDownloadDir() {
        // Downloads go straight into the root of the files directory, not into one of the
        // subdirectories above.
        return getDataPath(sAppContext);
    }
}
