package com.melribex.brickguide.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copy and delete helpers.
 */
public class FileUtils {

    /**
     * Writes everything the stream holds to the file, creating its parent directories, and closes
     * the stream.
     */
    public static void copyInputStreamToFile(InputStream in, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            try (InputStream input = in) {
                throw new IOException("Cannot create directory " + parent);
            }
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }

    /** Copies the source file to the destination, replacing it. */
    public static void copyFile(File src, File dst) throws IOException {
        copyInputStreamToFile(new FileInputStream(src), dst);
    }

    /** Deletes the file; returns whether it was deleted. */
    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
