package com.melribex.brickguide.util;

/**
 * Splits file names out of paths. Both '/' and '\' count as separators.
 */
public class FilenameUtils {

    /** The name after the last separator: "a/b/c.txt" gives "c.txt". */
    public static String getName(String path) {
        int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return path.substring(sep + 1);
    }

    /** The name without its extension: "a/b/c.txt" gives "c". */
    public static String getBaseName(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /** The extension without the dot, or "" if the name has none: "a/b/c.txt" gives "txt". */
    public static String getExtension(String path) {
        String name = getName(path);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }
}
